/*
 * Lists the noise files stored in a Firebase Storage folder in a three-column grid and lets the
 * user download each one. initViews wires the adapter, layout manager and click listener, then
 * starts the listing. onListLoaded rebuilds the shared materials list, which the adapter reads
 * directly, and refreshes the grid. A tap asks the presenter whether a local copy exists and
 * otherwise starts a download. The download callbacks find the entry by name, set its state and
 * redraw its row, and each row's icon and spinner follow that state.
 */
package judi.com.kottlinbase.ui.material

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import judi.com.kottlinbase.model.NoiseMat
import judi.com.kottlinbase.ui.adapter.BaseRecyclerAdapter
import judi.com.kottlinbase.ui.adapter.BaseViewHolder
import judi.com.kottlinbase.ui.depper.ResourceRepository
import judi.com.kottlinbase.ui.depper.effect.NoiseFragment

class NoiseMaterialFragment : MaterialFragment() , ItemClickSupport.OnItemClickListener {

    /**
     * Backing list shared with the adapter by reference, so clearing and refilling it here changes
     * what the grid shows once a notify call is made.
     */
    private var materials: MutableList<NoiseMat> = ArrayList()
    private var adapter :MaterialAdapter? = null

    private fun loadNoiseList(){
        showProgress()
        // listAll fetches the files directly under the noise folder, and its success or failure
        // listener runs later, possibly after the fragment has left its activity.
        FirebaseStorage.getInstance().getReferenceFromUrl(NoiseFragment.noisePath).listAll().addOnSuccessListener {
            onListLoaded(it)
        }.addOnFailureListener {
            onListError(it)
        }
    }
    private fun onListLoaded(list : ListResult){
        // A result that arrives after the fragment is detached is dropped, since its views and
        // context would be unusable then.
        if (!isAdded) return
        hideProgress()
        // Clearing first means a repeated load replaces the entries instead of appending
        // duplicates.
        materials.clear()
        // Each file becomes one entry whose url is the folder path plus the file name, e.g.
        // noisePath/rain.png, and whose name is the bare file name that the presenter uses for
        // download and local checks.
        list.items.forEach { item ->
            materials.add(NoiseMat("${NoiseFragment.noisePath}/${item.name}",item.name))
        }
        adapter?.notifyDataSetChanged()
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).startLayoutAnimation()
    }
    private fun onListError(e:Exception){
        if (!isAdded) return
        hideProgress()
        Toast.makeText(activity,R.string.msg_unknow_error,Toast.LENGTH_SHORT).show()
    }

    /**
     * The adapter receives materials itself, not a copy, which is why later edits to that list
     * only need notify calls.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?, mainViewExtra: Bundle?) {
        adapter = MaterialAdapter(requireContext(),materials)
        this.view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        this.view!!.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = GridLayoutManager(requireContext(),3,RecyclerView.VERTICAL,false)
        // Taps are routed to onItemClick below with the tapped row's position.
        ItemClickSupport.addTo(this.view?.findViewById<RecyclerView>(ViewIds.recyclerView)).setOnItemClickListener(this)

        loadNoiseList()
    }

    class MaterialAdapter(context:Context, private val list : List<NoiseMat>): BaseRecyclerAdapter<MaterialAdapter.MaterialViewHolder>(context) {
        override fun onBindViewHolder(holder: MaterialViewHolder, position: Int) {
            holder.bind(context,list[position])
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MaterialViewHolder {
            // Every cell gets the same precomputed height; for a 1080px-wide screen where
            // dpToPx(56) gives 168, integer division yields (1080 - 168) / 3 = 304px.
            return MaterialViewHolder(inflater.inflate(R.layout.item_flare_material,parent,false), itemHeight)
        }
        override fun getItemCount() = list.size

        class MaterialViewHolder(view: View, height:Int) : BaseViewHolder(view) {
            private var thumb: ImageView = view.findViewById(R.id.imgThumb)
            private var imgDownload: ImageView = view.findViewById(R.id.imgIconDownload)
            private var progress: View = view.findViewById(R.id.progress)
            /**
             * The fixed cell height is forced onto the inflated layout params so every row in the
             * grid has the same height.
             */
            init { view.layoutParams.height = height }

            fun bind(context:Context, item: NoiseMat){
                GlideApp.with(context).load(FirebaseStorage.getInstance().getReferenceFromUrl(item.url))
                        .apply(RequestOptions().placeholder(R.drawable.ic_noimg)).into(thumb)
                // The icon is reset first because holders are recycled, and a row that last showed
                // an ERR entry would otherwise keep the error icon.
                imgDownload.setImageResource(R.drawable.ic_download)
                // IDLE shows only the download icon, DOWNLOADING adds the spinner, LOCAL hides
                // both, and ERR swaps the icon for an error mark.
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


        // Cell height: screen width less 56dp of spacing, split across three columns
        private val itemHeight = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context,56)) / 3
    }

    override fun onItemClick(parent: RecyclerView, position: Int, v: View) {
        // Without an attached listener there is no presenter to check or download with, so the tap
        // is ignored.
        val listener = this.listener ?: return
        // Positions outside the current list, such as a negative or stale index, are ignored.
        if (position < 0 || position >= materials.size) return
        val noise = materials[position]
        // If the file is already on disk, the row is switched to LOCAL only when it isn't LOCAL
        // already, which avoids a needless redraw, and the user is told it is downloaded.
        if (listener.presenter.isLocalNoise(noise.name)){
            if (noise.state != Marerial.LOCAL){
                noise.state = Marerial.LOCAL
                adapter?.notifyItemChanged(position)
            }
            Toast.makeText(requireContext(),R.string.msg_downloaded,Toast.LENGTH_SHORT).show()
        }else{
            // Marking the entry DOWNLOADING before the request starts shows the spinner at once.
            noise.state = Marerial.DOWNLOADING
            adapter?.notifyItemChanged(position)
            listener.presenter.downloadNoise(noise.name, object :ResourceRepository.DownloadCallback{
                override fun onProgress(id: String, progress: Int) {

                }

                override fun onError(id: String?, exception: Exception) {
                    // The callback identifies the item by name, not position, so the list is
                    // scanned for matching entries; a null id or a detached fragment leaves the
                    // list untouched.
                    if (id == null) return
                    if (!isAdded) return
                    materials.forEach {
                        if (it.name == id) {
                            it.state = Marerial.ERR
                            adapter?.notifyItemChanged(materials.indexOf(it))
                        }
                    }
                }

                override fun onSuccess(id: String?) {
                    // This uses the same lookup as onError, but the entry becomes LOCAL, which
                    // hides both the icon and the spinner.
                    if (id == null) return
                    if (!isAdded) return
                    materials.forEach {
                        if (it.name == id) {
                            it.state = Marerial.LOCAL
                            adapter?.notifyItemChanged(materials.indexOf(it))
                        }
                    }
                }

            })
        }
    }

    /**
     * Supplies this screen's layout; initViews expects it to contain a RecyclerView with id
     * ViewIds.recyclerView.
     */
    override fun getLayoutId(): Int = R.layout.fragment_noise_material
}
