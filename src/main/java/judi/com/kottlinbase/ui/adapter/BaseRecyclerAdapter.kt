/*
 * Base for RecyclerView adapters whose holders extend BaseViewHolder; it keeps the constructor's
 * context and one LayoutInflater built from it for subclasses to use.
 */
package judi.com.kottlinbase.ui.adapter

import android.content.Context
import android.view.LayoutInflater

import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerAdapter<VH : BaseViewHolder>(context: Context) : RecyclerView.Adapter<VH>() {
    val context: Context
    val inflater: LayoutInflater

    init {
        this.context = context
        this.inflater = LayoutInflater.from(context)
    }
}
