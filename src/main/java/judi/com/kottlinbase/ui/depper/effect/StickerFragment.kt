/*
 * Lists sticker packs, and for one open pack its local sticker files, and talks to the host
 * through getDepperView. Picking a local pack or the none item selects the whole pack. A remote
 * pack is downloaded first, and the callback selects it only if its name still equals title.
 * Whether pendingStickers is empty sets the mode: when it is empty the main list is shown, and
 * when it is not, a pack's stickers are shown. onCurrentItemClicked fills it, and onBackPressed
 * empties it back into items. Inside a pack a pick selects one sticker by an id built from the
 * sticker prefix and the file name.
 */
package judi.com.kottlinbase.ui.depper.effect

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.judi.deppereditor.R
import judi.com.kottlinbase.Callback
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.model.Marerial
import judi.com.kottlinbase.model.Stick
import judi.com.kottlinbase.ui.depper.DepperActivity
import judi.com.kottlinbase.ui.depper.ResourceRepository
import judi.com.kottlinbase.ui.depper.effect.base.ItemListFragment
import judi.com.kottlinbase.ui.view.StartPointSeekBar

/**
 * A tap on the current pack swaps the list for that pack's local stickers. The main list is kept in
 * pendingStickers until back is pressed.
 */
class StickerFragment : ItemListFragment<Stick>() {

  companion object {
    val stickerPath = "gs://app-bucket.example/depper/sticker"
  }

  // Main list kept aside while the stickers of one pack are shown
  private var pendingStickers: MutableList<Stick> = ArrayList<Stick>()

  /**
   * Marks the item DOWNLOADING and redraws it before the request, which is what makes
   * onItemSelected skip repeat taps.
   */
  private fun downloadSticker(stick: Stick, position: Int) {

    val depperView = getDepperView() ?: run {
      Toast.makeText(
        requireContext(),
        R.string.msg_unknow_error,
        Toast.LENGTH_SHORT
      )
        .show()
      return
    }
    stick.downloadState = Marerial.DOWNLOADING
    adapter?.also {
      it.notifyItemChanged(position)
    }

    depperView.provideRepository().downloadSticker(stick.name, object : ResourceRepository.DownloadCallback {
      // Skipped once the fragment is not added. Matching is by name, and the reset to IDLE lets
      // the pack be tapped again.
      override fun onError(name: String?, exception: Exception) {
        if (!isAdded) return
        this@StickerFragment.activity?.runOnUiThread {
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

      override fun onSuccess(name: String?) {
        if (!isAdded) return
        this@StickerFragment.activity?.runOnUiThread {
          items.forEach { item ->
            if (item.name == name) {
              item.downloadState = Marerial.IDLE
              adapter?.also {
                it.notifyItemChanged(items.indexOf(item))
              }
            }
          }
          // Only the latest pick is selected. A pack the user has already left behind just loses
          // its downloading mark.
          if (name == this@StickerFragment.title) {
            getDepperView()?.onStickerPackSelect(title)
          }
        }

      }

    })

  }

  /**
   * True only while a pack is open, since the main list is moved here on opening.
   */
  private fun hasPendingStickers(): Boolean {
    return !pendingStickers.isEmpty()
  }

  override fun initViews(
    view: View,
    savedInstanceState: Bundle?,
    arguments: Bundle?
  ) {
    super.initViews(view, savedInstanceState, arguments)
    // Fills the main list off the UI thread from the repository's sticker list; execute asserts
    // the host view exists.
    runTask(object : Callback<Any> {
      override fun onComplete(data: Any) {
        if (isAdded) {
          items.addAll(data as MutableList<Stick>)
          this@StickerFragment.getRecyclerView().adapter?.also {
            it.notifyDataSetChanged()
          }
        }
      }

      override fun execute(): List<Stick> {
        return getDepperView()!!.provideRepository().stickerList
      }

    })
    val seekBar = requireView().findViewById<StartPointSeekBar>(ViewIds.seekBar)
    // The custom seek bar starts at 0.0, and its listener records values without changing any
    // sticker.
    seekBar.progress = 0.0
    seekBar.setOnSeekBarChangeListener(
      StickerSeekListener()
    )
  }

  /**
   * Back closes the progress layout first. Otherwise, if a pack is open, it clears the selection
   * with an empty id, restores the saved main list and returns true. It returns false only at the
   * main level.
   */
  override fun onBackPressed(): Boolean {
    val progressBar =
      requireView().findViewById<RelativeLayout>(ViewIds.progress)!!
    if (progressBar.visibility === View.VISIBLE) {

      switchToMain(
        getRecyclerView(),
        requireView().findViewById(ViewIds.progress)
      )
      return true
    }
    return if (hasPendingStickers()) {
      getDepperView()?.onStickerSelect("")
      items.clear()
      getRecyclerView().adapter?.notifyDataSetChanged()
      items.addAll(pendingStickers)
      pendingStickers.clear()

      getRecyclerView().adapter?.notifyDataSetChanged()
      getRecyclerView().startLayoutAnimation()
      return true
    } else {

      false
    }
  }

  override fun getRecyclerView(): RecyclerView {
    return requireView().findViewById(ViewIds.recyclerView)
  }

  override fun onItemSelected(
    position: Int,
    item: Stick
  ) {
    if (getDepperView() == null || position < 0 || position >= items.size) return
    if (hasPendingStickers()) {
      // Inside a pack the id is the prefix plus the thumb's last segment; for example, a thumb
      // ending in "stars/blue.png" gives the prefix followed by "blue.png".
      getDepperView()!!.onStickerSelect(DepperActivity.getStickerPrefix() + Uri.parse(item.thumb).lastPathSegment)
    } else {
      val isLocal = getDepperView()!!.provideRepository().isLocalSticker(item.name)
      // title is set before the branch so that the download callback can tell whether this pack is
      // still the latest pick.
      title = item.name
      if (isLocal || item.isNone()) {

        getDepperView()!!.onStickerPackSelect(item.name)

      } else {
        if (item.downloadState != Marerial.DOWNLOADING) {
          downloadSticker(item, position)

        }

      }
    }
  }

  override fun onCurrentItemClicked(
    position: Int,
    item: Stick
  ) {
    // This prevents nesting. Inside a pack, or on the none item, this tap does nothing, so
    // pendingStickers only ever holds the main list.
    if (hasPendingStickers() || item.isNone()) return
    if (getDepperView() == null) {
      Toast.makeText(requireContext(), R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
      return
    }
    // The main list is saved before items is replaced, and that saved copy is what onBackPressed
    // restores. If the pack has no local files the list shows empty, yet back still returns to the
    // main list.
    val listStickers = getDepperView()!!.provideRepository().getLocalStickerFiles(item.name)
    pendingStickers.addAll(items)
    items.clear()
    getRecyclerView().adapter?.notifyDataSetChanged()
    items.addAll(listStickers)

    if (items.isNotEmpty()) {
      // The first sticker is made current and selected, so a sticker is active as soon as the pack
      // opens.
      items.first().makeCurrent(true)
      getDepperView()?.onStickerSelect(
        DepperActivity.getStickerPrefix() + Uri.parse(items.first().thumb).lastPathSegment
      )
    }

    getRecyclerView().adapter?.notifyDataSetChanged()
    getRecyclerView().startLayoutAnimation()
  }

  override fun getLayoutId(): Int {
    return R.layout.fragment_stiker
  }

}
