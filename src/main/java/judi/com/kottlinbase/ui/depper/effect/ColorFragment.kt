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

    override val layoutId = R.layout.fragment_color

    /**
     * Holds the list shown before a colour pack was opened, so back can restore it.
     */
    private val pendingColors = arrayListOf<Color>()

    override fun initViews(view: View, savedInstanceState: Bundle?, persistentState: Bundle?) {
        super.initViews(view, savedInstanceState, persistentState)

        loadColors()

        // selectedIndex becomes the seek progress. Without depperView the bar starts at 100.
        val level: Int? = depperView?.selectedIndex
        if (level != null) {
            this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress = level
        } else {
            this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress = 100
        }
        this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel).setOnSeekBarChangeListener(this)
    }

    private fun fetchColors(category: String) {
        runTask(object : Callback<Any> {
            override fun fetch(): Any {
                return depperView!!.presenter.getColorsInCategory(category)
            }

            override fun onResult(result: Any) {
                // The task may finish after the fragment is detached. Touching view!! then would
                // throw, so the result is dropped.
                if (isAdded) {
                    items.clear()
                    // The adapter is notified once after clearing and again after refilling.
                    view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
                    items.addAll(result as List<Color>)
                    view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
                    view!!.findViewById<RecyclerView>(ViewIds.recyclerView).startLayoutAnimation()
                }
            }
        })
    }

    private fun loadColors() {
        // Without depperView nothing loads and no progress is shown, so the list stays empty.
        if (depperView == null) return
        showProgress()
        runTask(object : Callback<Any> {

            override fun fetch(): Any {
                return depperView!!.presenter.colorList
            }

            override fun onResult(result: Any) {
                // The progress indicator is hidden only while attached.
                if (!isAdded) return
                hideProgress()
                items.clear()
                items.addAll(result as List<Color>)
                view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
                view!!.findViewById<RecyclerView>(ViewIds.recyclerView).startLayoutAnimation()
            }
        })
    }

    override fun onItemClick(position: Int, item: Color) {
        depperView?.let { depperView ->
            if (position >= 0 && position < items.size) {
                val color = items[position]
                // Usable colours, or the none entry, are applied and the list scrolls on. A local
                // pack name opens that pack. Any other entry's name goes to setText.
                if (color.enableOp || color.isNone) {
                    depperView.setTextColor(color)
                    scrollToNext(position)
                } else if (depperView.presenter.isLocalColorPack(color.name)) {
                    // Appends the current list so a later back press can restore it.
                    pendingColors.addAll(items)
                    fetchColors(color.name)
                } else {
                    depperView.setText(color.name)
                }
            }
        }
    }

    override fun onItemLongClick(position: Int, item: Color) {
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

    /**
     * Only one bar sets this listener, so the bar argument is not checked.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        depperView?.setTextSize(view?.findViewById<AppCompatSeekBar>(ViewIds.seekLevel)!!.progress)
    }

    /**
     * Back order: close the size bar, then return from an opened pack to the saved list. Only when
     * neither applies does the caller handle back.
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

    override val recyclerView: RecyclerView
        get() = view!!.findViewById(ViewIds.recyclerView)

    companion object {
        // Pack files sit under baseUrl/<packName>/, for example banner.jpg and lut.zip.
        val baseUrl = "gs://bucket.example/depper/color"
    }

}
