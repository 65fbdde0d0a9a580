/*
 * Panel listing flare overlays loaded from the host's repository through runTask. Picking a flare
 * adds it at once when its file is local; otherwise it is marked DOWNLOADING and fetched, and on
 * success it is added only if it is still the latest pick held in title. Tapping the current item
 * opens the seek bar, which changes the flare level live, and back closes whichever option view is
 * showing. items, adapter and title are inherited from ItemListFragment.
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
import judi.com.kottlinbase.model.Flare
import judi.com.kottlinbase.model.Marerial
import judi.com.kottlinbase.ui.depper.DepperActivity
import judi.com.kottlinbase.ui.depper.ResourceRepository
import judi.com.kottlinbase.ui.depper.effect.base.ItemListFragment
import java.io.File

class FlarePanelFragment : ItemListFragment<Flare>(), SeekBar.OnSeekBarChangeListener {


    /**
     * The download is keyed by flare.name. Results are posted to the UI thread and dropped when
     * the fragment is no longer added, so a late callback does not touch a detached view.
     */
    private fun downloadFlare(flare: Flare, id: String) {
        if (getDepperView() == null) {
            Toast.makeText(requireContext(), R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
            return
        }
        getDepperView()!!.provideRepository().downloadFlare(flare.name, object : ResourceRepository.DownloadCallback {
            override fun onSuccess(id: String?) {
                if (isAdded)
                    activity?.runOnUiThread { onDownloadSuccess(id) }
            }

            override fun onProgress(id: String, progress: Int) {
            }

            override fun onError(id: String?, e: Exception) {
                if (isAdded)
                    activity?.runOnUiThread { onDownloadError(e, id) }
            }
        })
    }

    /**
     * Every item whose name matches goes back to IDLE, so it can be tapped again, since
     * onItemSelected only skips DOWNLOADING items. Then the exception message is shown.
     */
    private fun onDownloadError(exception: Exception, id: String?) {
        for (flare in items) {
            if (flare.name == id) {
                flare.downloadState = Marerial.IDLE
                adapter?.notifyItemChanged(items.indexOf(flare))
            }
        }
        Toast.makeText(context, exception.message, Toast.LENGTH_SHORT).show()

    }

    /**
     * Each matching item is reset and its path points to the local file if that file exists.
     * Example: the user taps A, then B before A finishes. title is then B, so A's path is updated
     * but A is not added.
     */
    private fun onDownloadSuccess(id: String?) {
        for (flare in items) {
            if (flare.name == id) {
                flare.downloadState = Marerial.IDLE
                adapter?.notifyItemChanged(items.indexOf(flare))

                val flareLocalPath: File? = getDepperView()?.provideRepository()?.getLocalFlareFile(flare.name)
                if (flareLocalPath != null && flareLocalPath.exists()) {
                    flare.path = flareLocalPath.path
                    if (id == title) {
                        getDepperView()?.addFlareSticker(DepperActivity.getFlareKey(), flare.path, flare.align, flare.fillType)
                    }
                }
            }
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?, args: Bundle?) {
        super.initViews(view, savedInstanceState, args)
        // The list loads through runTask. The cast in onComplete assumes execute returned a
        // List<Flare>.
        runTask(object : Callback<Any> {
            override fun execute(): List<Flare> {
                return getDepperView()!!.provideRepository().flareList
            }

            override fun onComplete(o: Any) {
                if (isAdded) {
                    items.clear()
                    items.addAll(o as List<Flare>)
                    requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(ViewIds.recyclerView).startLayoutAnimation()
                }
            }
        })
        // The progress is set before the listener is attached, so this starting value at max does
        // not trigger onProgressChanged.
        val seekBar = requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel)
        seekBar.progress = seekBar.max
        seekBar.setOnSeekBarChangeListener(this)
    }

    override fun onBackPressed(): Boolean {
        // The progress overlay is checked before the seek bar, and either case returns true so the
        // host does not handle the same back press.
        if (requireView().findViewById<RelativeLayout>(ViewIds.progressBar).visibility == View.VISIBLE) {
            val main = requireView().findViewById<View>(ViewIds.recyclerView)
            val opView = requireView().findViewById<View>(ViewIds.progressBar)
            switchToMain(main, opView)
            return true
        } else if (requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel).visibility == View.VISIBLE) {
            val main = requireView().findViewById<View>(ViewIds.recyclerView)
            val opView = requireView().findViewById<View>(ViewIds.seekLevel)
            switchToMain(main, opView)
            // onStickerSelect gets an empty key here; opening the option view passes the flare key.
            getDepperView()?.onStickerSelect("")
            return true
        }
        return false
    }

    override fun getRecyclerView(): RecyclerView {
        return requireView().findViewById(ViewIds.recyclerView)
    }

    /**
     * The range check drops positions that are no longer in items.
     */
    override fun onItemSelected(pos: Int, item: Flare) {
        val depper = getDepperView()
        if (depper != null && pos >= 0 && pos < items.size) {
            // Every pick is recorded, so a download that ends after a newer choice is not applied.
            title = item.name
            if (item.isNone()) {
                depper.onStickerRemove(DepperActivity.getFlareKey())
            } else {
                // Whether the flare is local is decided by the last path segment of the item's
                // path alone; a path with no segment does nothing.
                val uri = Uri.parse(item.path)
                if (uri != null && uri.lastPathSegment != null) {
                    if (depper.provideRepository().isLocalFlare(uri.lastPathSegment!!)) {
                        depper.addFlareSticker(DepperActivity.getFlareKey(), item.path, item.align, item.fillType)
                        scrollToNext(pos)
                    } else {
                        val state = item.state()
                        // Repeated taps during a download do not start a second download.
                        if (state != Marerial.DOWNLOADING) {
                            item.downloadState = Marerial.DOWNLOADING
                            adapter?.notifyItemChanged(pos)
                            downloadFlare(item, uri.lastPathSegment!!)
                        }
                    }
                }
            }
        }
    }


    /**
     * Tapping the already selected item opens the level seek bar and selects the flare sticker on
     * the host; onBackPressed undoes both.
     */
    override fun onCurrentItemClicked(pos: Int, item: Flare) {
        val main = requireView().findViewById<View>(ViewIds.recyclerView)
        val opView = requireView().findViewById<View>(ViewIds.seekLevel)

        switchToOption(main, opView)

        getDepperView()?.onStickerSelect(DepperActivity.getFlareKey())
    }

    /**
     * fromUser is ignored and the value is read from the view, so every step of a drag, and any
     * change made in code, is sent to the host.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val depper = getDepperView()
        depper?.onStickerLevelChange(DepperActivity.getFlareKey(), requireView().findViewById<AppCompatSeekBar>(ViewIds.seekLevel).progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_flare
    }

    companion object {

        /**
         * The getter returns the same fixed string on every read.
         */
        val storageUrl: String
            get() = "gs://storage.example/depper/flare"
    }
}
