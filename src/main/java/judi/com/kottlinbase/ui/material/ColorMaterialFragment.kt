/*
 * Lists color packs from Firebase Storage, shows them as a vertical list and downloads a tapped
 * pack through the host's ResourceRepository. initViews builds the adapter over colorList, hooks
 * up item clicks and then starts the listing, so the adapter exists before any result arrives. The
 * list is shared by reference with ColorAdapter and refilled in place, so every change to it is
 * followed by a notify call. Each ColorMat's state decides which icons its row shows: a tap moves
 * it to DOWNLOADING, and the download callbacks move it to LOCAL or ERR by matching its name.
 */
package judi.com.kottlinbase.ui.material

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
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
import judi.com.kottlinbase.model.ColorMat
import judi.com.kottlinbase.model.Marerial
import judi.com.kottlinbase.ui.adapter.BaseRecyclerAdapter
import judi.com.kottlinbase.ui.adapter.BaseViewHolder
import judi.com.kottlinbase.ui.depper.ResourceRepository
import judi.com.kottlinbase.ui.depper.effect.ColorFragment

class ColorMaterialFragment : MaterialFragment(), ItemClickSupport.OnItemClickListener {
    override fun getLayoutId(): Int {
        return R.layout.fragment_color_material
    }

    /**
     * Filled only by onLoadSuccess and read by ColorAdapter through the same reference, so the
     * adapter sees changes only after a notify call.
     */
    private val colorList = mutableListOf<ColorMat>()
    private var adapter: ColorAdapter? = null

    /**
     * Each child folder (prefix) under ColorFragment.baseUrl is one color pack. The progress
     * indicator stays up until one of the callbacks runs while the fragment is still added.
     */
    private fun loadColors() {
        showProgress()
        val ref = FirebaseStorage.getInstance().getReferenceFromUrl(ColorFragment.baseUrl)
        ref.listAll()
                .addOnSuccessListener { onLoadSuccess(it) }
                .addOnFailureListener { onLoadError(it) }


    }

    /**
     * Any listing failure ends in the same generic message; when the fragment is no longer added,
     * nothing is done.
     */
    private fun onLoadError(exp: Exception) {
        if (isAdded) {
            hideProgress()
            Toast.makeText(context, R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only prefixes (sub-folders) become entries and plain files at the base level are skipped;
     * for a prefix named "warm", the entry's url is baseUrl + "/warm/banner.jpg" and its name is
     * "warm".
     */
    private fun onLoadSuccess(result: ListResult) {
        if (isAdded) {
            hideProgress()
            colorList.clear()
            for (ref in result.prefixes) {
                val path = "${ColorFragment.baseUrl}/${ref.name}/banner.jpg"
                colorList.add(ColorMat(path, ref.name))
            }
            adapter?.notifyDataSetChanged()
            // Replays the RecyclerView's layout animation so the freshly filled rows animate in.
            view!!.findViewById<RecyclerView>(ViewIds.recyclerView)
                    .startLayoutAnimation()
        }
    }

    override fun initViews(view: View, savedState: Bundle?, args: Bundle?) {
        // Created here, before loadColors runs, so that the notifyDataSetChanged in onLoadSuccess
        // reaches it.
        adapter = ColorAdapter(requireContext(), colorList)
        val rv = this.view!!.findViewById<RecyclerView>(ViewIds.recyclerView)
        rv.adapter = adapter
        rv.layoutManager = LinearLayoutManager(requireContext())

        // ItemClickSupport forwards row taps to onItemClick below with the tapped adapter
        // position.
        ItemClickSupport.addTo(rv).setOnItemClickListener(this)

        loadColors()

    }

    override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
        // Taps are ignored when there is no host listener or the position is outside the current
        // list.
        if (listener != null && position in 0 until colorList.size) {
            val colorPack = colorList[position]
            // A pack already on the device is only marked LOCAL (the row is refreshed only if its
            // state actually changed), and a toast tells the user it is downloaded.
            if (listener!!.presenter.isLocalColorPack(colorPack.name)) {
                //local
                if (colorPack.state != Marerial.LOCAL) {
                    colorPack.state = Marerial.LOCAL
                    adapter?.notifyItemChanged(position)
                }
                Toast.makeText(requireContext(), R.string.msg_downloaded, Toast.LENGTH_SHORT).show()
            } else {
                // Marked DOWNLOADING first, so the row shows its progress view while the download
                // is still being requested.
                colorPack.state = Marerial.DOWNLOADING
                adapter?.notifyItemChanged(position)
                // The callbacks find entries by name rather than by the tapped position, because
                // the list may have been cleared and refilled before the download finishes; each
                // matching entry is updated.
                listener!!.presenter.downloadColorPack(colorPack.name, object : ResourceRepository.DownloadCallback {
                    // Percent updates are not used, so the row keeps its progress view shown until
                    // onSuccess or onError arrives.
                    override fun onProgress(id: String, percent: Int) {

                    }

                    override fun onSuccess(id: String?) {
                        if (id != null && isAdded) {
                            for (cm in colorList) {
                                if (cm.name == id) {
                                    cm.state = Marerial.LOCAL
                                    adapter?.notifyItemChanged(colorList.indexOf(cm))
                                }
                            }
                        }
                    }

                    // On failure, matching rows switch to the error icon; the entry stays in ERR
                    // until it is tapped again.
                    override fun onError(id: String?, msg: Exception) {
                        if (id != null && isAdded) {
                            for (cm in colorList) {
                                if (cm.name == id) {
                                    cm.state = Marerial.ERR
                                    adapter?.notifyItemChanged(colorList.indexOf(cm))
                                }
                            }
                        }
                    }

                })
            }
        }
    }


    class ColorAdapter(context: Context, private val items: MutableList<ColorMat>)
        : BaseRecyclerAdapter<ColorAdapter.ColorViewHolder>(context) {
        /**
         * Every holder sets its row height once when it is created, using the height computed by
         * the adapter.
         */
        class ColorViewHolder(v: View, h: Int) : BaseViewHolder(v) {
            private val thumbView= itemView.findViewById<ImageView>(R.id.imgThumb)
            private val downloadIcon = itemView.findViewById<ImageView>(R.id.imgIconDownload)
            private val progressView = itemView.findViewById<View>(R.id.progress)
            private val nameView = itemView.findViewById<TextView>(R.id.tvName)

            init {
                itemView.layoutParams.height = h
            }

            fun bind(context: Context, item: ColorMat) {
                nameView.text = item.name
                // GlideApp loads the image from the StorageReference for item.url, showing
                // ic_noimg while it loads.
                GlideApp.with(context)
                        .load(FirebaseStorage.getInstance().getReferenceFromUrl(
                                item.url
                        ))
                        .apply(RequestOptions().placeholder(R.drawable.ic_noimg))
                        .into(thumbView)

                // The start drawable is set or cleared on every bind, because holders are reused
                // for other items.
                if (item.isProItem()) {
                    nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_pro_dot, 0, 0, 0)
                } else {
                    nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }
                // IDLE shows the download icon, DOWNLOADING shows the icon and the progress view,
                // LOCAL hides both, and ERR shows the error icon. The image is set again in each
                // branch because a recycled view may still hold the error icon.
                when (item.state) {
                    Marerial.IDLE -> {
                        downloadIcon.setImageResource(R.drawable.ic_download)
                        downloadIcon.visibility = View.VISIBLE
                        progressView.visibility = View.INVISIBLE
                    }
                    Marerial.DOWNLOADING -> {
                        downloadIcon.setImageResource(R.drawable.ic_download)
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

        // Item height: screen width minus 32dp.
        private val thumbHeight: Int = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context, 32))

        override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
            holder.bind(context, items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
            // Inflated against the parent to get its layout params but not attached; the holder
            // then overrides the height with thumbHeight.
            return ColorViewHolder(inflater.inflate(R.layout.item_color_material, parent, false), thumbHeight)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }
}
