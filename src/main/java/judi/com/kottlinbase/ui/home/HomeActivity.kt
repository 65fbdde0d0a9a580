/*
 * A home screen that shows saved media in a two-column staggered grid and starts the creation
 * flow. initView binds the grid to the shared items list, fills that list through runTask, starts
 * the repository fetches and shows sticker thumbnails. Choosing a card in CreatorDialog records
 * creatorType. Storage permission is then requested unless an interstitial is shown. A picked
 * image returns in onActivityResult, which opens DepperActivity or BlurActivity by that type, and
 * an OK result from either editor reloads the grid. creatorType must be set before the picker
 * returns, because onActivityResult reads it then.
 */
package judi.com.kottlinbase.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import com.judi.deppereditor.R
import com.zhihu.matisse.MimeType
import judi.com.kottlinbase.AppListLoader
import judi.com.kottlinbase.Callback
import judi.com.kottlinbase.GlideApp
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.utils.ItemClickSupport
import judi.com.kottlinbase.model.HomeItem
import judi.com.kottlinbase.model.Stick
import judi.com.kottlinbase.ui.BaseActivity
import judi.com.kottlinbase.ui.Presenter
import judi.com.kottlinbase.ui.adapter.BaseRecyclerAdapter
import judi.com.kottlinbase.ui.adapter.BaseViewHolder
import judi.com.kottlinbase.ui.base.GuideDialog
import judi.com.kottlinbase.ui.material.MaterialActivity
import judi.com.kottlinbase.ui.other.OtherAppActivity
import judi.com.kottlinbase.ui.picker.ImagePickerActivity
import judi.com.kottlinbase.ui.rate.RateActivity
import judi.com.kottlinbase.ui.depper.DepperActivity
import judi.com.kottlinbase.ui.depper.ResultDetailActivity
import judi.com.kottlinbase.ui.seg.blur.BlurActivity
import judi.com.kottlinbase.ui.depper.ResourceRepository
import judi.com.kottlinbase.ui.view.AspectRatioFrameLayout
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils
import app.settings.AppPrefs

class HomeActivity : BaseActivity<Presenter<*>>(), ItemClickSupport.OnItemClickListener {
    /**
     * Keeps the reference to the list it is given, not a copy. The activity's items list, cleared
     * and refilled in loadItems, is what the grid shows after notifyDataSetChanged.
     */
    class ItemAdapter(context : Context, list : List<HomeItem>) : BaseRecyclerAdapter<ItemAdapter.ItemViewHolder>(context){
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(context, items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = inflater.inflate(R.layout.item_template, parent, false)
            return ItemViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        private val items : List<HomeItem> = list

        inner class ItemViewHolder : BaseViewHolder {
            constructor(itemView: View) : super(itemView) {
                thumbImage = itemView.findViewById(R.id.imgThumb)
                videoIcon = itemView.findViewById(R.id.imgVideo)
                ratioContainer = itemView.findViewById(R.id.containerRatio)
            }
            private val thumbImage : ImageView
            private val videoIcon : ImageView
            private val ratioContainer : AspectRatioFrameLayout
            fun bind(context: Context, item : HomeItem){
                // The frame takes its shape from the item's width and height. For example, 200 by
                // 200 from loadItems gives a square cell. requestLayout makes a recycled holder
                // remeasure to the new ratio.
                ratioContainer.setRatio(item.width, item.height)
                ratioContainer.requestLayout()
                videoIcon.setVisibility(if(item.isVideo) View.VISIBLE else View.GONE)
                // Paths with the gs: scheme become a Firebase Storage reference loaded through
                // GlideApp, and any other path goes to plain Glide as a string. Both show ic_noimg
                // until the image arrives.
                if (item.url.startsWith("gs:")){
                    GlideApp.with(context).load(FirebaseStorage.getInstance().getReferenceFromUrl(item.url)).apply(RequestOptions().placeholder(R.drawable.ic_noimg)).into(thumbImage)
                } else {
                    Glide.with(context).load(item.url).apply(RequestOptions().placeholder(R.drawable.ic_noimg)).into(thumbImage)
                }
            }
        }
    }

    companion object {
        private val TYPE_3D = 1
        private val TYPE_BLUR = 2
        private var TEMPLATE_URI = "gs://sample-app.example/depper/template"

        /**
         * Records which card was tapped; an id matching neither card leaves creatorType unchanged.
         * When showInterstitial returns false, storage permission is requested at once; when it
         * returns true, nothing more happens here.
         */
        private fun onCreatorOptionClick(activity : HomeActivity, view : View){
            when (view.id) {
                R.id.btn3DPhoto -> {
                    activity.creatorType = TYPE_3D
                }

                R.id.btnBlurPhoto -> {
                    activity.creatorType = TYPE_BLUR
                }
            }

            // The !! throws if adsInteractor is null.
            if (!activity.adsInteractor!!.showInterstitial(activity, 25, false))
                activity.requestStoragePermission()
        }

        /**
         * Callback for the guide dialog in openImagePicker. REQUEST_PICK_IMAGE routes the picked
         * image to onActivityResult.
         */
        private fun onPickClick(activity : HomeActivity, view : View?){
            ImagePickerActivity.launchPicker(activity, activity.REQUEST_PICK_IMAGE)
        }

        /**
         * Callback for the guide in onQuestionClick, which asks for storage permission instead of
         * opening the picker.
         */
        private fun onQuestionOptionClick(activity : HomeActivity, view : View?){
            activity.requestStoragePermission()
        }

    }
    private val REQUEST_PICK_IMAGE = 1000

    private val REQUEST_EDIT = 1002

    private val items : MutableList<HomeItem> = ArrayList()
    private var repository : ResourceRepository = ResourceRepository(this)
    /**
     * Defaults to TYPE_3D, so without a card choice a picked image goes to DepperActivity.
     */
    private var creatorType : Int = TYPE_3D

    fun onPolicyClick(view: View){
        // When the view intent cannot be started, for example because no app can open the link,
        // the catch shows a snackbar instead.
        try {
            startActivity(Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://sample-studio.example/privacy-policy")));
        } catch (e : Exception){
            showSnackbar("Ops!")
        }
    }

    fun onMaterialClick(view: View){
        startActivity(Intent(this, MaterialActivity::class.java))
    }

    fun onCreateClick(view: View){
        // The dialog calls back with the tapped card view, which onCreatorOptionClick maps to a
        // creator type.
        val creatorDialog = CreatorDialog(this, View.OnClickListener { v -> onCreatorOptionClick(this,v)})
        creatorDialog.create()
        creatorDialog.show()
    }

    fun onQuestionClick(view: View){
        val guideDialog = GuideDialog(this, GuideDialog.pickPhotoType, getString(R.string.msg_guide_pick_photo), "", View.OnClickListener { v -> onQuestionOptionClick(this,v) })
        guideDialog.create()
        guideDialog.show()
    }

    public fun openImagePicker() {
        // While hasGuide returns false for pickPhotoType, a guide dialog is shown first and its
        // callback opens the picker. Otherwise the picker opens directly.
        if (!AppPrefs.getInstance().hasGuide(GuideDialog.pickPhotoType)) {
            val galleryDialog = GuideDialog(this, GuideDialog.pickPhotoType, getString(R.string.msg_guide_pick_photo), "", View.OnClickListener { v -> onPickClick(this,v) })
            galleryDialog.create();
            galleryDialog.show();
        } else {
            ImagePickerActivity.launchPicker(this, REQUEST_PICK_IMAGE)
        }
    }

    override fun onDismissed(granted: Boolean) {
        // A denied result asks again through requestStoragePermission; a granted one does nothing
        // here.
        if (!granted){
            requestStoragePermission()
        }
    }

    /**
     * Used in the rationale case. StoragePermissionRequest.proceed calls
     * ActivityCompat.requestPermissions with the shared request code.
     */
    public fun proceedPermissionRequest(request : PermissionRequest){
        request.proceed()
    }

    fun onAppsClick(view: View){
        startActivity(Intent(this, OtherAppActivity::class.java))
    }
    fun onProClick(view: View){
    }
    fun onSavedClick(view: View){
    }

    fun onRateClick(view: View){
        startActivity(Intent(this, RateActivity::class.java))
    }

    private fun loadItems(){
        // execute builds the list and onComplete receives it as Any, hence the cast. The
        // isFinishing check leaves views untouched once the activity is going away.
        runTask(object : Callback<Any> {
            override fun onComplete(result: Any) {
                if (!this@HomeActivity.isFinishing()){
                    items.clear()
                    items.addAll(result as MutableList<HomeItem>)
                    val adapter = findViewById<RecyclerView>(ViewIds.recyclerView).getAdapter()
                    if (adapter != null){
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            override fun execute(): List<HomeItem> {
                val list = ArrayList<HomeItem>()
                // When hasSelfPermissions rejects READ_EXTERNAL_STORAGE, the list stays empty and
                // the grid is cleared.
                if (PermissionUtils.hasSelfPermissions(this@HomeActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
                    // Each path becomes a 200 by 200 HomeItem, and isVideo comes from the content
                    // type the resolver reports for that path's Uri.
                    for (t in getImagePaths("Deeper")){
                        val isVideo = MimeType.isVideo(contentResolver.getType(Uri.parse(t)))
                        list.add(HomeItem(t, 200, 200, isVideo))
                    }
                }
                return list
            }
        })
    }

    public fun showPermissionDeniedMessage() {
        // After the toast, the app settings screen opens so the permission can be granted by hand.
        Toast.makeText(this, R.string.msg_goto_permission, Toast.LENGTH_SHORT).show()
        openAppSettings()
    }

    override fun initView() {
        // The adapter gets the same items instance that loadItems refills, so items must stay this
        // one list.
        findViewById<RecyclerView>(ViewIds.recyclerView).setAdapter(HomeActivity.ItemAdapter(this, items))
        // Two vertical columns. Moving items between spans lets the grid close gaps left by cells
        // of different heights.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS)
        findViewById<RecyclerView>(ViewIds.recyclerView).setLayoutManager(layoutManager)

        loadItems()

        val appListLoader = AppListLoader(this)
        appListLoader.load()

        // These fetches fill repository. loadThumbnails later reads stickerPacks from it.
        repository.fetchColorList()
        repository.fetchStickerList()
        repository.fetchNoiseList()
        repository.fetchFlareList()

        val itemClickSupport = ItemClickSupport.addTo(findViewById(ViewIds.recyclerView))
        itemClickSupport.setOnItemClickListener(this)

        loadThumbnails()
    }

    override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
        // The bounds check skips positions that no longer exist in items.
        if (position >= 0 && position < items.size){
            val i = Intent(this, ResultDetailActivity::class.java)
            i.putExtra("arg_uri", items.get(position).url)
            startActivity(i)
        }
    }

    /**
     * No base presenter. ResourceRepository is used through repository instead.
     */
    override fun createPresenter(): Presenter<*>? {
        return null
    }

    override val layoutId = R.layout.activity_home

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        handlePermissionResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result with data continues, and a cancelled pick leaves creatorType as it
        // was.
        if (requestCode == REQUEST_PICK_IMAGE){
            if (resultCode == Activity.RESULT_OK && data != null){
                val absoluteUri = ImagePickerActivity.extractUri(data)

                Log.d(className, "onActivityResult:creatorType $creatorType")

                // creatorType comes from the last card tap: TYPE_BLUR (2) goes to BlurActivity,
                // and TYPE_3D (1) or any other value goes to DepperActivity. Both get the same two
                // extras and REQUEST_EDIT, so either editor's result reaches the branch below.
                if(creatorType == HomeActivity.TYPE_3D){
                    val intent = Intent(this, DepperActivity::class.java)
                    intent.putExtra("arg_uri_content", absoluteUri)
                    intent.putExtra("arg_creator_type", creatorType)
                    startActivityForResult(intent, REQUEST_EDIT)
                } else {
                    val intent = Intent(this, BlurActivity::class.java)
                    intent.putExtra("arg_uri_content", absoluteUri)
                    intent.putExtra("arg_creator_type", creatorType)
                    startActivityForResult(intent, REQUEST_EDIT)
                }
           }
        } else if (requestCode == REQUEST_EDIT && !this.isFinishing && resultCode == Activity.RESULT_OK){
            loadItems()
        }
    }

    private fun loadThumbnails(){
        runTask(object : Callback<Any>{
            override fun onComplete(result: Any) {
                if (!this@HomeActivity.isFinishing()){
                    val list = result as MutableList<Stick>
                    val imageViews = arrayListOf(findViewById<ImageView>(ViewIds.img1), findViewById<ImageView>(ViewIds.img2), findViewById<ImageView>(ViewIds.img3), findViewById<ImageView>(ViewIds.img4), findViewById<ImageView>(ViewIds.img5))
                    // size is the smaller of the pack count and the five image views. For example,
                    // 8 packs fill img1 to img5, while 3 packs fill img1 to img3 and leave the
                    // other two as they were.
                    val size = kotlin.math.min(list.size, imageViews.size)
                    if (size > 0){
                        for (i in 0..size-1){
                            imageViews[i]!!.setVisibility(View.VISIBLE)
                            // Every view up to size is made visible, but an image is loaded only
                            // for a thumb using the gs: scheme. That image gets 20-pixel rounded
                            // corners with no margin.
                            if (list.get(i).thumb().startsWith("gs:")){
                                GlideApp.with(this@HomeActivity).load(FirebaseStorage.getInstance().getReferenceFromUrl(list.get(i).thumb())).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(20, 0))).into(imageViews[i]!!)
                            }
                        }
                    }
                }
            }

            override fun execute(): List<Stick> {
                return repository.stickerPacks
            }
        })
    }
}
