/*
 * Panel that ties one seek bar to the host's fading level. The bar starts at the host's current
 * level, and the new value goes to the host only when the user lifts their finger, so a drag sends
 * one update rather than one per step.
 */
package judi.com.kottlinbase.ui.depper.effect

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import com.judi.deppereditor.R
import judi.com.kottlinbase.ViewIds

class FadingPanelFragment : AnimatedPanelFragment(), SeekBar.OnSeekBarChangeListener {


    override fun initViews(view: View, savedInstanceState: Bundle?, args: Bundle?) {
        // With no host yet, the bar keeps its layout default, but the listener below is still
        // attached.
        if (getDepperView() != null) {
            val fading = getDepperView()!!.fading
            requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress = fading.level

        }
        requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel).setOnSeekBarChangeListener(this)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * onProgressChanged is empty, so only the final position of a drag reaches
     * onFadingLevelChange.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (getDepperView() != null) {
            getDepperView()!!.onFadingLevelChange(requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_fading
    }
}
