/*
 * Shows the repository's blur types for the host DepperView and marks the ones matching the host's
 * current blur type as current. Picking an item passes it to the host. Tapping the current item
 * swaps the list for an option panel with level, duration and feather bars, and back swaps it
 * back. Bar values reach the host only when a drag ends, because onProgressChanged does nothing.
 */
package judi.com.kottlinbase.ui.depper.effect

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.RecyclerView
import com.judi.deppereditor.R
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.utils.ItemClickSupport
import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.ui.depper.effect.base.ItemListFragment

class BlurFragment : ItemListFragment<Blur>(), ItemClickSupport.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener {

    override fun getLayoutId() = R.layout.fragment_blur_plus

    /**
     * Reads the option container's visibility on every access, so it needs a live view and throws
     * once the view is gone.
     */
    private val isOptionVisible: Boolean
        get() = view!!.findViewById<LinearLayout>(ViewIds.containerOption).visibility == View.VISIBLE

    override fun getRecyclerView(): RecyclerView = view!!.findViewById(ViewIds.recyclerView)

    override fun initViews(view: View, savedInstanceState: Bundle?, persistentState: Bundle?) {
        super.initViews(view, savedInstanceState, persistentState)

        if (getDepperView() == null) {
            Toast.makeText(context, R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
        } else {
            // Appends to items rather than replacing them, so whatever the base class put there
            // stays ahead of the blur list.
            items.addAll(getDepperView()!!.provideRepository().getBlurList())
        }

        val currentBlur = getDepperView()?.blur!!

        Log.d("TAG", ": currentBlur" + currentBlur.supportFading())
        // On open, the fading row follows the blur already applied by the host.
        if (currentBlur.supportFading()) {
            this.view!!.findViewById<LinearLayout>(ViewIds.containerFading).visibility = View.VISIBLE
        } else {
            this.view!!.findViewById<LinearLayout>(ViewIds.containerFading).visibility = View.GONE
        }
        // Only the level bar is seeded from the current blur. Duration and feather keep whatever
        // progress the layout gives them.
        this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress = currentBlur.level
        // Matching is by type alone, and nothing is cleared here. If two items share the applied
        // type, both are marked current.
        for (blur in items) {
            if (blur.type == currentBlur.type) {
                blur.makeCurrent(true)
            }
        }
        this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekLevel)
            .setOnSeekBarChangeListener(this)
        this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekDuration)
            .setOnSeekBarChangeListener(this)
        this.view!!.findViewById<AppCompatSeekBar>(ViewIds.seekFeather)
            .setOnSeekBarChangeListener(this)
        // Redraws the rows so the marks set above show.
        this.view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
    }

    override fun onItemSelected(position: Int, item: Blur) {
        getDepperView()?.onBlurTypeChange(item)
    }

    /**
     * A tap on the current item toggles between the list and the option panel.
     */
    override fun onCurrentItemClicked(position: Int, item: Blur) {
        val list = view?.findViewById<View>(ViewIds.recyclerView)!!
        val options = view?.findViewById<View>(ViewIds.containerOption)!!
        if (isOptionVisible) {
            switchToMain(list, options)
        } else {
            // The fading row follows the tapped item here, which may differ from the applied
            // blur.
            if (item.supportFading()) {
                view!!.findViewById<LinearLayout>(ViewIds.containerFading).visibility = View.VISIBLE
            } else {
                view!!.findViewById<LinearLayout>(ViewIds.containerFading).visibility = View.GONE
            }
            switchToOption(list, options)
        }
    }

    /**
     * Left empty on purpose in effect: values are sent only from onStopTrackingTouch, once per
     * drag.
     */
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (seekBar == null) return
        // Feather drives onFeatherChange and level drives onBlurLevelChange. Every other bar id, in
        // practice duration, falls to onFadingLevelChange.
        when (seekBar.id) {
            R.id.seekFeather -> getDepperView()?.onFeatherChange(view?.findViewById<AppCompatSeekBar>(ViewIds.seekFeather)!!.progress)
            R.id.seekLevel -> getDepperView()?.onBlurLevelChange(view?.findViewById<AppCompatSeekBar>(ViewIds.seekLevel)!!.progress)
            else -> getDepperView()?.onFadingLevelChange(view?.findViewById<AppCompatSeekBar>(ViewIds.seekDuration)!!.progress)
        }
    }

    /**
     * Returns true when it consumed the press by closing the option panel. False lets the caller
     * handle back as usual.
     */
    override fun onBackPressed(): Boolean {
        if (isOptionVisible) {
            val list = view?.findViewById<View>(ViewIds.recyclerView)!!
            val options = view?.findViewById<View>(ViewIds.containerOption)!!
            switchToMain(list, options)
            return true
        }
        return false
    }
}
