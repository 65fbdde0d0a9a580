/*
 * Blur options panel with two swapping areas: a list of blur types from the host's repository, and
 * an option container with level, fading and feather sliders. Tapping the current item opens the
 * options, and tapping again or pressing back returns to the list. Choosing a type goes to
 * onBlurTypeChange. Each slider reports on release, and its id picks the host callback.
 */
package judi.com.kottlinbase.ui.seg.effect

import android.os.Bundle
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

class BlurFragment : ItemListFragment<Blur>(), ItemClickSupport.OnItemClickListener, SeekBar.OnSeekBarChangeListener {
    override fun getLayoutId(): Int {
        return R.layout.fragment_blur
    }

    override fun getRecyclerView(): RecyclerView {
        return requireView().findViewById(ViewIds.recyclerView)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?, extra: Bundle?) {
        super.initViews(view, savedInstanceState, extra)
        // Without a host view, a toast is shown and the list stays empty. The rest still runs with
        // a null blur, so the level slider falls back to 50.
        if (getDepperView() == null) {
            Toast.makeText(requireContext(), R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
        } else {
            items.addAll(getDepperView()!!.provideRepository().getBlurList())
        }

        val blur = getDepperView()?.blur
        if (blur != null) {
            // The fading row is visible only when the host's current blur supports fading.
            if (blur!!.supportFading()) requireView().findViewById<LinearLayout>(ViewIds.containerFading)
                .setVisibility(View.VISIBLE) else requireView().findViewById<LinearLayout>(ViewIds.containerFading)
                .setVisibility(View.GONE)
            requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress = blur!!.level
            // Items are matched to the active blur by type, not by identity, so fresh repository
            // items can still be marked as current.
            for (b in items) {
                if (b.type == blur!!.type) {
                    b.makeCurrent(true)
                }
            }
        } else requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress = 50
        // All three sliders share this fragment as their listener. onStopTrackingTouch tells them
        // apart by id.
        requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel)
            .setOnSeekBarChangeListener(this)
        requireView().findViewById<AppCompatSeekBar>(ViewIds.seekFading)
            .setOnSeekBarChangeListener(this)
        requireView().findViewById<AppCompatSeekBar>(ViewIds.seekFeather)
            .setOnSeekBarChangeListener(this)
        // The adapter is refreshed after the items are added and the current flags are set, so
        // both show in one pass.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
    }

    override fun onItemSelected(position: Int, item: Blur) {
        getDepperView()?.onBlurTypeChange(item)
    }

    /**
     * Back first closes the option container and consumes the event by returning true. It returns
     * false only when the list is already showing, leaving the event to the caller.
     */
    override fun onBackPressed(): Boolean {
        if (isOptionVisible) {
            switchToMain(
                requireView().findViewById(ViewIds.recyclerView),
                requireView().findViewById(ViewIds.containerOption)
            )
            return true
        } else
            return false
    }

    /**
     * Tapping the current item toggles between the list and the options. The fading row's
     * visibility is set for this item before the switch, so the options open with the right
     * sliders.
     */
    override fun onCurrentItemClicked(position: Int, item: Blur) {
        if (isOptionVisible) {
            switchToMain(
                requireView().findViewById(ViewIds.recyclerView),
                requireView().findViewById(ViewIds.containerOption)
            )

        } else {
            if (item.supportFading())
                requireView().findViewById<LinearLayout>(ViewIds.containerFading)
                    .setVisibility(View.VISIBLE)
            else
                requireView().findViewById<LinearLayout>(ViewIds.containerFading)
                    .setVisibility(View.GONE)
            switchToOption(
                requireView().findViewById(ViewIds.recyclerView),
                requireView().findViewById(ViewIds.containerOption)
            )

        }

    }

    /**
     * Visibility is read from the view on every access, so it follows switchToOption and
     * switchToMain but needs the view to exist.
     */
    private val isOptionVisible: Boolean
        get() = requireView().findViewById<LinearLayout>(ViewIds.containerOption)
            .getVisibility() == View.VISIBLE

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * seekFading goes to onFadingLevelChange, seekLevel goes to onBlurLevelChange, and any other
     * id goes to onFeatherChange. For example, releasing the level slider at 70 calls
     * onBlurLevelChange(70), which in BlurActivity sets script.blur.level to 70 and re-renders the
     * subject.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (seekBar == null) return
        when (seekBar.getId()) {
            R.id.seekFading -> {
                getDepperView()?.onFadingLevelChange(requireView().findViewById<AppCompatSeekBar>(ViewIds.seekFading).progress)
            }
            R.id.seekLevel -> getDepperView()?.onBlurLevelChange(
                requireView().findViewById<AppCompatSeekBar>(
                    ViewIds.seekLevel
                ).progress
            )
            else -> getDepperView()?.onFeatherChange(
                requireView().findViewById<AppCompatSeekBar>(
                    ViewIds.seekFeather
                ).progress
            )

        }
    }
}
