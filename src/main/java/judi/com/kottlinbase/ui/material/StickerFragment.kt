/*
 * Lists sticker packs, stored as subfolders of a Firebase Storage folder, in a two-column grid and
 * lets the user download each pack. initViews sets up the adapter over the shared stickers list,
 * the grid and the click listener, then starts the listing. onListLoaded turns each subfolder into
 * one entry whose thumbnail is that folder's thumb.jpg. A tap either confirms a local copy through
 * the presenter or starts a download, whose callbacks find the entry by name and update its state.
 * Each row renders its entry's name, pro marker, thumbnail and download state.
 */
package judi.com.kottlinbase.ui.material

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ListResult
import com.judi.deppereditor.R
import judi.com.kottlinbase.GlideApp
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.utils.ItemClickSupport
import judi.com.kottlinbase.utils.ScreenUtils
import judi.com.kottlinbase.model.Marerial
import judi.com.kottlinbase.model.StickerMat
import judi.com.kottlinbase.ui.adapter.BaseRecyclerAdapter
import judi.com.kottlinbase.ui.adapter.BaseViewHolder
import judi.com.kottlinbase.ui.depper.ResourceRepository
import judi.com.kottlinbase.ui.depper.effect.StickerFragment as StickerPanelFragment

class StickerFragment : MaterialFragment(),ItemClickSupport.OnItemClickListener  {

    /**
     * Backing list the adapter reads directly, so changes here reach the grid through notify calls
     * alone.
     */
    private var stickers: MutableList<StickerMat> = ArrayList()
    private var adapter :StickerAdapter? = null

    private fun loadStickerList(){
        showProgress()
        FirebaseStorage.getInstance().getReferenceFromUrl(StickerPanelFragment.stickerPath)
                .listAll().addOnSuccessListener {
                    onListLoaded(it)
                }.addOnFailureListener {
                    onListError(it)
                }
    }
    private fun onListLoaded(list : ListResult){
        // The listing may arrive after the fragment is detached. Its views and context are
        // unusable then, so the result is dropped. While added, its view may still be gone.
        if (!isAdded) return
        hideProgress()
        // Clearing first makes a repeated load replace the packs rather than duplicate them.
        stickers.clear()
        // Each subfolder becomes one pack; a prefix named cats gives the url
        // stickerPath/cats/thumb.jpg and the name cats, and that name is what the presenter
        // downloads and checks.
        list.prefixes.forEach { item ->
            stickers.add(StickerMat("${StickerPanelFragment.stickerPath}/${item.name}/thumb.jpg",item.name!!))
        }
        adapter?.notifyDataSetChanged()
        view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.startLayoutAnimation()
    }
    private fun onListError(e:Exception){
        // As with a loaded listing, a failure that arrives after detach is ignored, since the
        // toast needs a live activity.
        if (!isAdded) return
        hideProgress()
        Toast.makeText(activity,R.string.msg_unknow_error,Toast.LENGTH_SHORT).show()
    }
    override fun initViews(view: View, savedInstanceState: Bundle?, mainViewExtra: Bundle?) {
        // The adapter holds the same stickers instance that onListLoaded and the download
        // callbacks modify.
        adapter = StickerAdapter(requireContext(),stickers)
        this.view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        // Two columns, matching the halved width used for itemHeight.
        this.view!!.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = GridLayoutManager(requireContext(),2,RecyclerView.VERTICAL,false)
        ItemClickSupport.addTo(this.view?.findViewById<RecyclerView>(ViewIds.recyclerView)).setOnItemClickListener(this)

        loadStickerList()
    }
    override fun getLayoutId() = R.layout.fragment_stiker_material
    class StickerAdapter(context:Context, private val list : List<StickerMat>): BaseRecyclerAdapter<StickerAdapter.StickerViewHolder>(context){

        override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
            holder.bind(context, list[position])
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
            // Each cell uses the shared height; for a 1080px screen where dpToPx(48) gives 144,
            // (1080 - 144) / 2 = 468, then 468 * 4 = 1872, then 1872 / 3 = 624px, all in integer
            // division.
            return StickerViewHolder(inflater.inflate(R.layout.item_sticker_material,parent,false),itemHeight)
        }
        override fun getItemCount() = list.size

        class StickerViewHolder(view: View, height:Int) : BaseViewHolder(view) {
            private var name: TextView = view.findViewById(R.id.tvName)
            private var thumb: ImageView = view.findViewById(R.id.imgThumb)
            private var imgDownload: ImageView = view.findViewById(R.id.imgIconDownload)
            private var progress: View = view.findViewById(R.id.progress)
            /**
             * The fixed height is applied to the layout params so every cell keeps the 3:4 shape.
             */
            init {view.layoutParams.height = height}

            fun bind(context: Context, item: StickerMat){
                name.text = item.name
                GlideApp.with(context).load(FirebaseStorage.getInstance().getReferenceFromUrl(item.url))
                        .apply(RequestOptions().placeholder(R.drawable.ic_noimg)).into(thumb)
                // Pro items get a dot drawable before the name, and the else branch clears it
                // because a recycled holder may still carry the dot from a pro item.
                if (item.isProItem())
                    name.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_pro_dot,0,0,0)
                else
                    name.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0)
                // The download icon is restored before the state switch, since an ERR row may have
                // left the error icon on this recycled holder.
                imgDownload.setImageResource(R.drawable.ic_download)

                // IDLE shows the download icon alone, DOWNLOADING adds the spinner, LOCAL hides
                // both, and ERR shows the error icon instead.
                when(item.state){
                    Marerial.IDLE->{
                        imgDownload.visibility = View.VISIBLE
                        progress.visibility = View.INVISIBLE
                    }
                    Marerial.DOWNLOADING->{
                        imgDownload.visibility = View.VISIBLE
                        progress.visibility = View.VISIBLE
                    }
                    Marerial.LOCAL->{
                        imgDownload.visibility = View.INVISIBLE
                        progress.visibility = View.INVISIBLE
                    }
                    Marerial.ERR->{
                        imgDownload.setImageResource(R.drawable.ic_err)
                        imgDownload.visibility = View.VISIBLE
                        progress.visibility = View.INVISIBLE
                    }
                }
            }
        }

        // Cell height: half the screen width less 48dp of spacing, at a 3:4 aspect ratio
        private val itemHeight = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context,48)) / 2 * 4 / 3
    }

    override fun onItemClick(parent: RecyclerView, position: Int, v: View) {
        // With no listener attached there is no presenter, so the tap does nothing.
        val listener = this.listener ?: return
        // Indexes outside the current list are ignored, e.g. a tap that lands after the list was
        // cleared.
        if (position < 0 || position >= stickers.size) return
        val stik = stickers[position]
        // If the pack is already local, the state is synced to LOCAL only when needed, avoiding a
        // redundant redraw, and a downloaded message is shown.
        if (listener.presenter.isLocalSticker(stik.name)){
            if (stik.state != Marerial.LOCAL){
                stik.state = Marerial.LOCAL
                adapter?.notifyItemChanged(position)
            }
            Toast.makeText(requireContext(),R.string.msg_downloaded,Toast.LENGTH_SHORT).show()
        }else{
            // The entry is set to DOWNLOADING and redrawn before the request so the spinner
            // appears immediately.
            stik.state = Marerial.DOWNLOADING
            adapter?.notifyItemChanged(position)
            listener.presenter.downloadSticker(stik.name, object :ResourceRepository.DownloadCallback{
                override fun onProgress(id: String, progress: Int) {

                }

                override fun onError(id: String?, exception: Exception) {
                    // Matching is by name because positions may shift if the list reloads during
                    // the download; a null id or a detached fragment ends the handler early.
                    if (id == null) return
                    if (!isAdded) return
                    stickers.forEach {
                        if (it.name == id) {
                            it.state = Marerial.ERR
                            adapter?.notifyItemChanged(stickers.indexOf(it))
                        }
                    }
                }

                override fun onSuccess(id: String?) {
                    // Same lookup as onError, but the matching pack becomes LOCAL, which hides
                    // both the icon and the spinner.
                    if (id == null) return
                    if (!isAdded) return
                    stickers.forEach {
                        if (it.name == id) {
                            it.state = Marerial.LOCAL
                            adapter?.notifyItemChanged(stickers.indexOf(it))
                        }
                    }
                }

            })
        }
    }
}
