/*
 * Shows noise overlays that a background task loads from the host's repository, and applies the
 * chosen one through the host view returned by getDepperView. The title field links the two paths:
 * onItemSelected sets it on every pick, and the download callback adds a finished noise only if
 * its name still equals title. Download results are written back into items and the adapter on the
 * UI thread. A noise sticker is always added, removed, selected or levelled under
 * DepperActivity.getNoiseKey(), so only one noise is on the image at a time.
 */
package judi.com.kottlinbase.ui.depper.effect

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.RecyclerView
import com.judi.deppereditor.R
import judi.com.kottlinbase.Callback
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.model.Marerial
import judi.com.kottlinbase.model.Noise
import judi.com.kottlinbase.ui.depper.DepperActivity
import judi.com.kottlinbase.ui.depper.ResourceRepository
import judi.com.kottlinbase.ui.depper.effect.base.ItemListFragment

/**
 * Lists noise overlays. A local noise is applied at once and a remote one is downloaded first. A
 * tap on the current item opens the level seek bar.
 */
class NoiseFragment : ItemListFragment<Noise>(),
  SeekBar.OnSeekBarChangeListener {
  companion object {
    val noisePath = "gs://app-bucket.example/depper/noise"

  }

  private fun downloadNoise(
    noise: Noise,
    name: String
  ) {
    // With no host view there is no repository to ask, so the user sees a generic error toast and
    // no item state changes.
    val depperView = getDepperView() ?: run {
      Toast.makeText(
        requireContext(),
        R.string.msg_unknow_error,
        Toast.LENGTH_SHORT
      )
        .show()
      return
    }
    depperView.provideRepository().downloadNoise(noise.name, object : ResourceRepository.DownloadCallback {
      // Returns at once if the fragment is no longer added; otherwise item and adapter changes and
      // the toast run on the UI thread.
      override fun onError(name: String?, exception: Exception) {
        if (!isAdded) return
        this@NoiseFragment.activity?.runOnUiThread {
          // Matches by name because the callback carries no position, and resets the match to IDLE
          // so it can be tapped again.
          items.forEach { item ->
            if (item.name == name) {
              item.downloadState = Marerial.IDLE
              adapter?.also {
                it.notifyItemChanged(items.indexOf(item))
              }
            }
          }
          Toast.makeText(context, exception.message, Toast.LENGTH_SHORT)
            .show()
        }
      }

      override fun onProgress(id: String, progress: Int) {

      }

      // For example, the user picks remote noise A and then local noise B, so title becomes B.
      // When A finishes, its path is moved to the local file, but it is not added.
      override fun onSuccess(name: String?) {
        if (!isAdded) return
        this@NoiseFragment.activity?.runOnUiThread {
          items.forEach { item ->
            if (item.name == name) {
              item.downloadState = Marerial.IDLE
              adapter?.also {
                it.notifyItemChanged(items.indexOf(item))
              }
              val localFile = getDepperView()?.provideRepository()?.getLocalNoiseFile(item.name)
              // The path is replaced only when the repository reports an existing file, so a later
              // pick of this item counts as local.
              if (localFile != null && localFile.exists()) {
                item.path = localFile.path
                if (name == this@NoiseFragment.title) {
                  getDepperView()?.addNoiseSticker(
                    DepperActivity.getNoiseKey(),
                    item.path,
                    item.align,
                    item.fillType
                  )
                }
              }
            }
          }
        }

      }

    })
  }


  override fun initViews(
    view: View,
    savedInstanceState: Bundle?,
    arguments: Bundle?
  ) {
    super.initViews(view, savedInstanceState, arguments)
    // execute builds the list off the UI, and onComplete fills the adapter; execute asserts the
    // host view is present.
    runTask(object : Callback<Any> {
      override fun onComplete(data: Any) {
        if (isAdded) {
          // Clearing first means a repeated load replaces the list instead of appending to it.
          items.clear()
          items.addAll(data as MutableList<Noise>)
          this@NoiseFragment.getRecyclerView().adapter?.also {
            it.notifyDataSetChanged()
          }
          this@NoiseFragment.getRecyclerView().startLayoutAnimation()
        }

      }

      override fun execute(): List<Noise> {
        return getDepperView()!!.provideRepository().noiseList
      }

    })
    val seekBar =
      requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel)
    // The listener is attached only after the seek bar is set to its maximum, so this starting
    // value is not sent to the host.
    seekBar.progress = seekBar.max
    seekBar.setOnSeekBarChangeListener(this)
  }

  /**
   * Back first closes the progress layout, then the level seek bar. It returns true when it closed
   * one, and false to let the host handle back.
   */
  override fun onBackPressed(): Boolean {
    val rvMain =
      requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
    val seekLayout =
      requireView().findViewById<View>(ViewIds.seekLevel)
    val progressBar =
      requireView().findViewById<RelativeLayout>(ViewIds.progress)!!
    if (progressBar.visibility === View.VISIBLE) {

      switchToMain(
        rvMain,
        progressBar
      )
      return true
    }
    if (seekLayout.visibility === View.VISIBLE) {

      switchToMain(
        rvMain,
        seekLayout
      )
      // An empty id tells the host that no noise item is being edited. Tapping the current item
      // passes the noise key instead.
      getDepperView()?.onStickerSelect("")
      return true
    }
    return false
  }

  override fun getRecyclerView(): RecyclerView {
    return requireView().findViewById(ViewIds.recyclerView)
  }

  override fun onItemSelected(
    position: Int,
    item: Noise
  ) {
    // Stale or out-of-range positions, or a missing host, are ignored.
    if (getDepperView() == null || position < 0 || position >= items.size) return
    // Every pick is recorded, so a download that ends after a newer choice is not applied.
    title = item.name
    if (item.isNone()) {
      getDepperView()!!.onStickerRemove(DepperActivity.getNoiseKey())
    } else {
      val path = Uri.parse(item.path) ?: return
      // The file name at the end of the item path decides whether the noise is on the device.
      if (path.lastPathSegment == null) return
      if (getDepperView()!!.provideRepository().isLocalNoise(path.lastPathSegment!!)) {
        getDepperView()?.addNoiseSticker(
          DepperActivity.getNoiseKey(),
          item.path,
          item.align,
          item.fillType
        )
        scrollToNext(position)
      } else {
        val state = item.state()
        // A second tap during a download starts no second request, because the item is already
        // marked DOWNLOADING.
        if (state != Marerial.DOWNLOADING) {
          item.downloadState = Marerial.DOWNLOADING
          adapter?.notifyItemChanged(position)
          downloadNoise(item, path.lastPathSegment!!)
        }

      }


    }
  }

  override fun onCurrentItemClicked(
    position: Int,
    item: Noise
  ) {
    val seekLayout =
      requireView().findViewById<View>(ViewIds.seekLevel)
    switchToOption(
      getRecyclerView(),
      seekLayout
    )
    getDepperView()?.onStickerSelect(DepperActivity.getNoiseKey())
  }

  override fun getLayoutId(): Int {
    return R.layout.fragment_noise
  }

  /**
   * Every change is forwarded, user-made or not, as the level of the noise sticker.
   */
  override fun onProgressChanged(
    seekBar: SeekBar?,
    progress: Int,
    fromUser: Boolean
  ) {
    getDepperView()?.also {
      it.onStickerLevelChange(
        DepperActivity.getNoiseKey(),
        requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress
      )
    }
  }

  override fun onStartTrackingTouch(seekBar: SeekBar?) {}

  override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
