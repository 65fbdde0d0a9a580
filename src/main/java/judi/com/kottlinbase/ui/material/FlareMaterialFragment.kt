/*
 * Lists flare images from Firebase Storage in a three-column grid and downloads a tapped flare
 * through the host's ResourceRepository. initViews creates the adapter over flareList, attaches
 * click handling and then starts the listing; onLoadSuccess refills that shared list in place and
 * notifies the adapter. Each FlareMat's state drives its cell's download, progress and error
 * indicators, moving to DOWNLOADING on a tap and then to LOCAL or ERR when the download callback
 * matches its name.
 */
package judi.com.kottlinbase.ui.material

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ListResult
import com.judi.deppereditor.R
import judi.com.kottlinbase.utils.ScreenUtils
import judi.com.kottlinbase.GlideApp
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.utils.ItemClickSupport
import judi.com.kottlinbase.model.FlareMat
import judi.com.kottlinbase.model.Marerial
import judi.com.kottlinbase.ui.adapter.BaseRecyclerAdapter
import judi.com.kottlinbase.ui.adapter.BaseViewHolder
import judi.com.kottlinbase.ui.depper.ResourceRepository
import judi.com.kottlinbase.ui.depper.effect.FlarePanelFragment

class FlareMaterialFragment : MaterialFragment(), ItemClickSupport.OnItemClickListener {
    override fun getLayoutId(): Int {
        return R.layout.fragment_flare_material
    }

    /**
     * Shared by reference with FlareAdapter; it changes only on the main-thread Firebase and
     * download callbacks and is always followed by an adapter notify.
     */
    private val flareList = mutableListOf<FlareMat>()
    private var adapter: FlareAdapter? = null

    /**
     * Each file directly under FlarePanelFragment.storageUrl is one flare. That file itself is used
     * as the thumbnail.
     */
    private fun loadFlares() {
        showProgress()
        val ref = FirebaseStorage.getInstance().getReferenceFromUrl(FlarePanelFragment.storageUrl)
        ref.listAll()
                .addOnSuccessListener { onLoadSuccess(it) }
                .addOnFailureListener { onLoadError(it) }


    }

    /**
     * Shows one generic error toast for any listing failure, and only while the fragment is still
     * added.
     */
    private fun onLoadError(exp: Exception) {
        if (isAdded) {
            hideProgress()
            Toast.makeText(context, R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only plain files are used and sub-folders are skipped; a file "f1.png" becomes the url
     * storageUrl + "/f1.png" with the name "f1.png".
     */
    private fun onLoadSuccess(result: ListResult) {
        if (isAdded) {
            hideProgress()
            flareList.clear()
            for (ref in result.items) {
                val path = "${FlarePanelFragment.storageUrl}/${ref.name}"
                flareList.add(FlareMat(path, ref.name))
            }
            adapter?.notifyDataSetChanged()
            // Restarts the grid's layout animation so the new cells animate in.
            view!!.findViewById<RecyclerView>(ViewIds.recyclerView)
                    .startLayoutAnimation()
        }
    }

    override fun initViews(view: View, savedState: Bundle?, args: Bundle?) {
        // Built before loadFlares so that the results have an adapter to notify.
        adapter = FlareAdapter(requireContext(), flareList)
        val rv = this.view!!.findViewById<RecyclerView>(ViewIds.recyclerView)
        rv.adapter = adapter
        // Three equal columns; this count must match the divisor used for thumbHeight in
        // FlareAdapter.
        rv.layoutManager = GridLayoutManager(requireContext(), 3, LinearLayoutManager.VERTICAL, false)

        ItemClickSupport.addTo(rv).setOnItemClickListener(this)

        loadFlares()

    }

    override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
        // A tap with no host listener or with a stale position outside the list does nothing.
        if (listener != null && position in 0 until flareList.size) {
            val flare = flareList[position]
            // An already downloaded flare is only marked LOCAL (refreshed only on an actual
            // change) and the user gets the downloaded toast.
            if (listener!!.presenter.isLocalFlare(flare.name)) {
                //local
                if (flare.state != Marerial.LOCAL) {
                    flare.state = Marerial.LOCAL
                    adapter?.notifyItemChanged(position)
                }
                Toast.makeText(requireContext(), R.string.msg_downloaded, Toast.LENGTH_SHORT).show()
            } else {
                flare.state = Marerial.DOWNLOADING
                adapter?.notifyItemChanged(position)
                // Results are matched by name, not by the tapped position, so a finished download
                // still updates the right cell after a reload.
                listener!!.presenter.downloadFlare(flare.name, object : ResourceRepository.DownloadCallback {
                    // Percent updates are ignored, so the progress view stays visible until
                    // success or error.
                    override fun onProgress(id: String, percent: Int) {

                    }

                    override fun onSuccess(id: String?) {
                        if (id != null && isAdded) {
                            for (cm in flareList) {
                                if (cm.name == id) {
                                    cm.state = Marerial.LOCAL
                                    adapter?.notifyItemChanged(flareList.indexOf(cm))
                                }
                            }
                        }
                    }

                    // Matching cells get the error icon and stay in ERR until tapped again.
                    override fun onError(id: String?, msg: Exception) {
                        if (id != null && isAdded) {
                            for (cm in flareList) {
                                if (cm.name == id) {
                                    cm.state = Marerial.ERR
                                    adapter?.notifyItemChanged(flareList.indexOf(cm))
                                }
                            }
                        }
                    }

                })
            }
        }
    }


    class FlareAdapter(context: Context, private val items: MutableList<FlareMat>)
        : BaseRecyclerAdapter<FlareAdapter.FlareViewHolder>(context) {
        /**
         * Applies the square cell size once per created holder by overriding the inflated layout
         * height.
         */
        class FlareViewHolder(v: View, h: Int) : BaseViewHolder(v) {
            private val thumbView = itemView.findViewById<ImageView>(R.id.imgThumb)
            private val downloadIcon = itemView.findViewById<ImageView>(R.id.imgIconDownload)
            private val progressView = itemView.findViewById<View>(R.id.progress)

            init {
                itemView.layoutParams.height = h
            }

            fun bind(context: Context, item: FlareMat) {
                // Loads the flare file itself from its StorageReference as the thumbnail, with
                // ic_noimg as a placeholder.
                GlideApp.with(context)
                        .load(FirebaseStorage.getInstance().getReferenceFromUrl(
                                item.url
                        ))
                        .apply(RequestOptions().placeholder(R.drawable.ic_noimg))
                        .into(thumbView)

                // Reset before the when so a recycled cell that last showed ic_err shows the
                // download icon again for IDLE and DOWNLOADING.
                downloadIcon.setImageResource(R.drawable.ic_download)
                when (item.state) {
                    Marerial.IDLE -> {

                        downloadIcon.visibility = View.VISIBLE
                        progressView.visibility = View.INVISIBLE
                    }
                    Marerial.DOWNLOADING -> {
                        downloadIcon.visibility = View.VISIBLE
                        progressView.visibility = View.VISIBLE
                    }
                    Marerial.LOCAL -> {
                        downloadIcon.visibility = View.INVISIBLE
                        progressView.visibility = View.INVISIBLE
                    }
                    Marerial.ERR -> {
                        downloadIcon.setImageResource(R.drawable.ic_err)
                        downloadIcon.visibility = View.VISIBLE
                        progressView.visibility = View.INVISIBLE
                    }
                }
            }
        }

        // Cell size for a three-column grid with 56dp of total spacing.
        private val thumbHeight: Int = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context, 56)) / 3

        override fun onBindViewHolder(holder: FlareViewHolder, position: Int) {
            holder.bind(context, items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlareViewHolder {
            // Each cell gets thumbHeight; for example, with a 1080px-wide screen at 3x density,
            // (1080 - 168) / 3 = 304px.
            return FlareViewHolder(inflater.inflate(R.layout.item_flare_material, parent, false), thumbHeight)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }
}
