/*
 * Lists colours for the host DepperView and applies the one tapped, with a level bar the host also
 * receives. Lists are filled through runTask: execute reads the repository, and onComplete
 * replaces items and redraws. A local pack name swaps in that pack's colours and saves the
 * previous list in pendingColors so back can restore it. Any other unusable entry asks the host to
 * download the pack. The companion's baseUrl is also used by the download dialog to build storage
 * paths.
 */
package judi.com.kottlinbase.ui.depper.effect

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.RecyclerView
import com.judi.deppereditor.R
import judi.com.kottlinbase.Callback
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.model.Color
import judi.com.kottlinbase.ui.depper.effect.base.ItemListFragment

class ColorFragment : ItemListFragment<Color>(), SeekBar.OnSeekBarChangeListener {

    override fun getLayoutId() = R.layout.fragment_color

    /**
     * Holds the list shown before a pack was opened. Empty means the top-level list is showing.
     * Filled in onItemSelected and emptied by onBackPressed.
     */
    private val pendingColors = arrayListOf<Color>()

    override fun initViews(view: View, savedInstanceState: Bundle?, persistentState: Bundle?) {
        super.initViews(view, savedInstanceState, persistentState)

        // Without a host this does nothing, so the list stays empty.
        loadColors()

        // filterLevel becomes the seek progress. Without depperView the bar starts at 100.
        val level: Int? = getDepperView()?.filterLevel
        if (level != null) {
            this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress = level
        } else {
            this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress = 100
        }
        this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel).setOnSeekBarChangeListener(this)
    }

    /**
     * Unlike loadColors, this shows no progress indicator while the pack's colours load.
     */
    private fun fetchColors(category: String) {
        runTask(object : Callback<Any> {
            override fun execute(): Any {
                return getDepperView()!!.provideRepository().getColorsInCategory(category)
            }

            override fun onComplete(result: Any) {
                // Skips all UI work if the fragment was detached before the result came back,
                // since view would be null.
                if (isAdded) {
                    items.clear()
                    // The first notify shows the list empty and the second shows the pack, so the
                    // layout animation plays on fresh rows.
                    view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
                    // Unchecked cast that relies on getColorsInCategory returning a List of Color.
                    items.addAll(result as List<Color>)
                    view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
                    view!!.findViewById<RecyclerView>(ViewIds.recyclerView).startLayoutAnimation()
                }
            }
        })
    }

    private fun loadColors() {
        if (getDepperView() == null) return
        showProgress()
        runTask(object : Callback<Any> {

            override fun execute(): Any {
                return getDepperView()!!.provideRepository().colorList
            }

            override fun onComplete(result: Any) {
                // When detached it returns before hideProgress, leaving the indicator as it was.
                if (!isAdded) return
                hideProgress()
                items.clear()
                items.addAll(result as List<Color>)
                view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
                view!!.findViewById<RecyclerView>(ViewIds.recyclerView).startLayoutAnimation()
            }
        })
    }

    override fun onItemSelected(position: Int, item: Color) {
        getDepperView()?.let { depperView ->
            if (position >= 0 && position < items.size) {
                val color = items[position]
                // Usable colours, or the none entry, are applied and the list scrolls on. A local
                // pack name opens that pack. Any other entry's name goes to onDownloadColorPack.
                if (color.enableOp || color.isNone()) {
                    depperView.onColorChange(color)
                    scrollToNext(position)
                } else if (depperView.provideRepository().isLocalColorPack(color.name)) {
                    // Saved before fetchColors, because its onComplete clears items.
                    pendingColors.addAll(items)
                    fetchColors(color.name)
                } else {
                    depperView.onDownloadColorPack(color.name)
                }
            }
        }
    }

    override fun onCurrentItemClicked(position: Int, item: Color) {
        // Here the level bar itself is the option view, so its visibility picks the direction of
        // the toggle.
        if (view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel).visibility == View.VISIBLE) {
            val list = view?.findViewById<View>(ViewIds.recyclerView)!!
            val options = view?.findViewById<View>(ViewIds.seekLevel)!!
            switchToMain(list, options)
        } else {
            val list = view?.findViewById<View>(ViewIds.recyclerView)!!
            val options = view?.findViewById<View>(ViewIds.seekLevel)!!
            switchToOption(list, options)
        }
    }

    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        getDepperView()?.onColorLevelChange(view?.findViewById<AppCompatSeekBar>(ViewIds.seekLevel)!!.progress)
    }

    /**
     * Back is handled in a fixed order. Inside a pack with the bar open, the first press hides the
     * bar, the second restores the saved list, and the third returns false.
     */
    override fun onBackPressed(): Boolean {
        if (view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel).visibility == View.VISIBLE) {
            val list = view?.findViewById<View>(ViewIds.recyclerView)!!
            val options = view?.findViewById<View>(ViewIds.seekLevel)!!
            switchToMain(list, options)
            return true
        } else if (pendingColors.isNotEmpty()) {
            items.clear()
            items.addAll(pendingColors)
            pendingColors.clear()
            view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
            view!!.findViewById<RecyclerView>(ViewIds.recyclerView).startLayoutAnimation()
            return true
        }
        return false
    }

    override fun getRecyclerView(): RecyclerView = view!!.findViewById(ViewIds.recyclerView)

    companion object {
        // ColorPackDownloadFragment appends the pack name and then banner.jpg or lut.zip to this.
        val baseUrl = "gs://bucket.example/depper/color"
    }

}
