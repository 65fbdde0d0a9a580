/*
 * Binds each entry of the given list to an item_list row through ItemViewHolder. The adapter keeps
 * a reference to the caller's list rather than a copy, so the owner's changes show once it calls a
 * notify method.
 */
package judi.com.kottlinbase.ui.depper.effect.base

import android.content.Context
import android.view.ViewGroup
import com.judi.deppereditor.R
import judi.com.kottlinbase.model.ListItem
import judi.com.kottlinbase.ui.adapter.BaseRecyclerAdapter

open class ItemListAdapter<Item : ListItem>(context: Context, private val items: List<Item>) : BaseRecyclerAdapter<ItemViewHolder>(context) {

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(context, items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = inflater.inflate(R.layout.item_list, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // The count is read from the live list each time, so changing the list without notifying
        // leaves the RecyclerView out of step.
        return items.size
    }
}
