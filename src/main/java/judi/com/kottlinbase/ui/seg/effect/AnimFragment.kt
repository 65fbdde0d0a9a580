/*
 * Animation picker with a fixed list of three Anim entries and an amplitude slider. initViews
 * fills the list after super.initViews, refreshes the adapter, sets the slider from the host's
 * current animation, and only then attaches the listener. Picking a row sends the Anim to
 * onAnimTypeChange. The slider reports only when the drag ends.
 */
package judi.com.kottlinbase.ui.seg.effect

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.judi.deppereditor.R
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.model.Anim
import judi.com.kottlinbase.ui.depper.effect.base.ItemListFragment

class AnimFragment : ItemListFragment<Anim>(), SeekBar.OnSeekBarChangeListener {
    override fun getLayoutId(): Int {
        return R.layout.fragment_anim
    }

    override fun getRecyclerView(): RecyclerView {
        return requireView().findViewById(ViewIds.recyclerView)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?, extra: Bundle?) {
        super.initViews(view, savedInstanceState, extra)
        // The entries differ only in their first argument (0, 1, 2). Because they are added after
        // super.initViews, the notifyDataSetChanged call below is needed for the list to show
        // them.
        items.add(Anim(0, 1))
        items.add(Anim(1, 1))
        items.add(Anim(2, 1))
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
        val anim = getDepperView()?.animation
        // The slider starts at the host animation's amplitude. With no host or no animation, it
        // starts at 50.
        if (anim != null) requireView().findViewById<SeekBar>(ViewIds.seekLevel).progress = anim.amplitude.toInt()
        else requireView().findViewById<SeekBar>(ViewIds.seekLevel).progress = 50
        requireView().findViewById<SeekBar>(ViewIds.seekLevel)
            .setOnSeekBarChangeListener(this)
    }

    override fun onItemSelected(position: Int, item: Anim) {
        getDepperView()?.onAnimTypeChange(item)
    }

    override fun onCurrentItemClicked(position: Int, item: Anim) {

    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * onProgressChanged does nothing, so only the position at release reaches
     * onAnimAmplitudeChange. Values passed during the drag trigger no re-render.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        getDepperView()?.onAnimAmplitudeChange(requireView().findViewById<SeekBar>(ViewIds.seekLevel).progress)
    }
}
