/*
 * Each power-menu row is filled from its MenuItem: the adapter reuses the recycled view or
 * inflates the icon row, puts the item's name in the text view with its icon at the start edge,
 * then hands the row to the base adapter's getView.
 */
package judi.com.kottlinbase.ui.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.judi.deppereditor.R
import com.skydoves.powermenu.MenuBaseAdapter
import judi.com.kottlinbase.model.MenuItem

/**
 * Menu adapter that shows each item's name with its icon at the start.
 */
class IconMenuAdapter : MenuBaseAdapter<MenuItem>() {
    override fun getView(index: Int, v: View?, parent: ViewGroup?): View {
        val mView = v ?: LayoutInflater.from(parent!!.context).inflate(R.layout.item_icon_menu, v as ViewGroup?, false)
        val tv = mView!!.findViewById<TextView>(R.id.tvMenu)
        val menuItem = this.getItem(index) as MenuItem
        tv.text = menuItem.name
        // The zeros leave the top, end and bottom drawables empty, so only the start icon shows.
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(menuItem.icon, 0, 0, 0)
        return super.getView(index, mView, parent)
    }
}
