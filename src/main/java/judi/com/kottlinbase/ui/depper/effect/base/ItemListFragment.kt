/*
 * Base panel fragment that shows a horizontal list of items, at most one of them marked current.
 * initViews sets the layout manager, an adapter that shares the fragment's items list, a snap
 * scroller and click handling. Each click updates the current flags on every item, refreshes the
 * whole list and reports to the subclass through onItemSelected or onCurrentItemClicked.
 * Subclasses supply the RecyclerView and fill items. Until initViews has run, scrollToNext does
 * nothing.
 */
package judi.com.kottlinbase.ui.depper.effect.base

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.judi.deppereditor.R
import judi.com.kottlinbase.utils.ItemClickSupport
import judi.com.kottlinbase.model.ListItem
import judi.com.kottlinbase.ui.depper.effect.AnimatedPanelFragment

abstract class ItemListFragment<Item : ListItem> : AnimatedPanelFragment(), ItemClickSupport.OnItemClickListener {

    var title = ""

    /**
     * The adapter gets this same list instance, so subclasses change it in place and then notify
     * the adapter.
     */
    val items = mutableListOf<Item>()

    var adapter: ItemListAdapter<Item>? = null
        private set

    private var snapScroller: RecyclerView.SmoothScroller? = null

    open fun createLayoutManager() : RecyclerView.LayoutManager {
        return LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
    }

    abstract fun getRecyclerView(): RecyclerView

    /**
     * Returns null when the view is not created yet or the layout has no progress view. In that
     * case showProgress and hideProgress fall back to the parent panel's progress.
     */
    fun getProgressView(): View? {
        return view?.findViewById(R.id.progress)
    }

    override fun showProgress() {
        getProgressView()?.run {
            visibility = View.VISIBLE
        } ?: run {
            super.showProgress()
        }
    }

    override fun hideProgress() {
        getProgressView()?.run {
            visibility = View.GONE
        } ?: run {
            super.hideProgress()
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?, restoredState: Bundle?) {
        getRecyclerView().layoutManager = createLayoutManager()

        adapter = createAdapter(items)
        getRecyclerView().adapter = adapter

        snapScroller = SnapScroller(requireContext())

        ItemClickSupport.addTo(getRecyclerView()).setOnItemClickListener(this)
    }

    /**
     * Smooth-scrolls one item forward and aligns that item with the end edge. For example, with 5
     * items, position 3 scrolls to 4, while position 4 does nothing.
     */
    fun scrollToNext(currentPosition: Int) {
        val layoutManager = getRecyclerView().layoutManager
        if (layoutManager is LinearLayoutManager) {
            adapter?.let { adapter ->
                snapScroller?.let { snapScroller ->
                    if (currentPosition < adapter.itemCount - 1) {
                        snapScroller.targetPosition = currentPosition + 1
                        layoutManager.startSmoothScroll(snapScroller)
                    }
                }
            }
        }
    }

    open fun createAdapter(items: MutableList<Item>) : ItemListAdapter<Item> {
        return ItemListAdapter(requireContext(), items)
    }

    abstract fun onCurrentItemClicked(position: Int, item: Item)

    abstract fun onItemSelected(position: Int, item: Item)

    /**
     * Example: with A current, clicking an enabled item B clears every flag, marks B, refreshes
     * the list and calls onItemSelected(1, B); clicking B again calls onCurrentItemClicked. A
     * disabled item is selected again on every click and never reaches onCurrentItemClicked, and a
     * none item leaves no item current. Positions outside the list, such as -1, are ignored.
     */
    override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
        if (position >= 0 && position < items.size) {
            val item = items[position]
            if (item.enableOp()) {
                if (item.isCurrent()) {
                    onCurrentItemClicked(position, item)
                } else {
                    items.forEach {
                        it.makeCurrent(false)
                    }
                    item.makeCurrent(true)
                    getRecyclerView().adapter?.notifyDataSetChanged()

                    onItemSelected(position, item)
                }
            } else {
                items.forEach {
                    it.makeCurrent(false)
                }
                if (!item.isNone()) {
                    item.makeCurrent(true)
                }
                getRecyclerView().adapter?.notifyDataSetChanged()

                onItemSelected(position, item)
            }
        }
    }

    class SnapScroller(context: Context) : LinearSmoothScroller(context) {
        // Snap preference: align the target item with the end edge
        override fun getHorizontalSnapPreference(): Int {
            return LinearSmoothScroller.SNAP_TO_END
        }
    }
}
