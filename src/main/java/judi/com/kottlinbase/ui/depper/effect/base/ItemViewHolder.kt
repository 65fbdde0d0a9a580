/*
 * Fills one list row from a ListItem: the name or the option icon, the download progress and the
 * thumbnail. Every branch sets each view's visibility and image, so a recycled row keeps nothing
 * from its previous item.
 */
package judi.com.kottlinbase.ui.depper.effect.base

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import com.judi.deppereditor.R
import judi.com.kottlinbase.GlideApp
import judi.com.kottlinbase.model.ListItem
import judi.com.kottlinbase.model.Marerial
import judi.com.kottlinbase.ui.adapter.BaseViewHolder

open class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val thumbView: ImageView = itemView.findViewById(R.id.imgThumb)
    private val optionView: ImageView = itemView.findViewById(R.id.imgOption)
    private val nameView: TextView = itemView.findViewById(R.id.tvName)
    private val progressView: View = itemView.findViewById(R.id.progressDownload)

    fun bind(context: Context, item: ListItem) {
        nameView.text = item.displayName()
        // The option icon replaces the name only for an item that is enabled, current and not
        // none. Otherwise the name shows only when it is non-empty.
        if (item.enableOp() && item.isCurrent() && !item.isNone()) {
            optionView.visibility = View.VISIBLE
            nameView.visibility = View.GONE
        } else {
            nameView.visibility = if (item.displayName().isNotEmpty()) View.VISIBLE else View.GONE

            optionView.visibility = View.GONE
        }

        if (item.state() == Marerial.DOWNLOADING) {
            progressView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the progress view's space in the layout when no
            // download is running.
            progressView.visibility = View.INVISIBLE
        }

        if (item.isNone()) {
            thumbView.setImageResource(R.drawable.ic_none)
        } else {
            // A Firebase thumb is loaded by Glide through a Storage reference, and any other thumb
            // string is loaded directly. Both show ic_item_loading while loading and on failure.
            if (item.isFireBaseThumb()) {
                // Thumb is resolved as a Firebase Storage reference
                GlideApp.with(context)
                        .load(FirebaseStorage.getInstance().getReferenceFromUrl(item.thumb()))
                        .apply(RequestOptions()
                                .placeholder(R.drawable.ic_item_loading)
                                .error(R.drawable.ic_item_loading))
                        .into(thumbView)
            } else {
                GlideApp.with(context)
                        .load(item.thumb())
                        .apply(RequestOptions()
                                .placeholder(R.drawable.ic_item_loading)
                                .error(R.drawable.ic_item_loading))
                        .into(thumbView)
            }
        }
    }
}
