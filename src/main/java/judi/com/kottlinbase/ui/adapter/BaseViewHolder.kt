/*
 * Open holder type that BaseRecyclerAdapter requires as the upper bound of its view holders.
 */
package judi.com.kottlinbase.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
