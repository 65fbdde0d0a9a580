/*
 * Logs each value of a StartPointSeekBar as it changes and when the change ends, under the tag
 * "TAG"; it changes no state.
 */
package judi.com.kottlinbase.ui.depper.effect

import android.util.Log
import judi.com.kottlinbase.ui.view.StartPointSeekBar

class StickerSeekListener : StartPointSeekBar.ValueChangeListener {
  override fun onValueChanged(
    seekbar: StartPointSeekBar?,
    v: Double
  ) {
    Log.d("TAG", ": $v")
  }

  override fun onValueChangeFinished(
    seekbar: StartPointSeekBar?,
    v: Double
  ) {
    Log.d("TAG", ": onOnSeekBarValueChange$v")
  }
}
