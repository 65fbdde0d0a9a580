/*
 * Takes an image URI from the launching intent and has a segmenter separate the subject from the
 * background. It then builds the edit as named stickers on stikerView by running filter steps of a
 * shared Script on one worker thread, with each step's drawable posted back to the main thread.
 * Tool panels reach the activity through the DepperView callbacks, which change the Script and
 * queue only the steps that setting affects. Export either flattens the view into a JPEG, or steps
 * the animation player frame by frame into cached JPEGs that VideoEncoder plays forward and
 * backward. initView must run before anything else, because config, script, layerLoader,
 * filterProcessor and segmenter are all created there.
 */
package judi.com.kottlinbase.ui.depper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.skydoves.powermenu.CustomPowerMenu
import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.OnMenuItemClickListener
import com.xiaopo.flying.sticker.BitmapSticker
import com.xiaopo.flying.sticker.DrawableSticker
import com.xiaopo.flying.sticker.GifSticker
import com.xiaopo.flying.sticker.OnStickerOperationListener

import app.settings.AppPrefs
import app.segment.MlSegmenter
import app.segment.Segmenter
import app.segment.SegmentListener
import app.segment.SmartCropSegmenter
import app.common.util.BitmapSaver
import app.common.util.RenderConfig
import app.ads.waterfall.RewardListener
import lib.depth.anim.player.AnimPlayer
import lib.depth.anim.player.NoAnimPlayer
import lib.depth.anim.player.ParallaxPlayer
import lib.depth.anim.player.RefractionPlayer
import guide.showcase.view.GuideView

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import judi.com.kottlinbase.Callback
import judi.com.kottlinbase.encoder.VideoEncoder
import judi.com.kottlinbase.model.Anim
import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.model.Color
import judi.com.kottlinbase.model.Fading
import judi.com.kottlinbase.model.Layer
import judi.com.kottlinbase.model.MenuItem
import judi.com.kottlinbase.model.Script
import judi.com.kottlinbase.ui.BaseActivity
import judi.com.kottlinbase.ui.Presenter
import judi.com.kottlinbase.ui.base.AlertDialog
import judi.com.kottlinbase.ui.base.GuideDialog
import judi.com.kottlinbase.ui.base.UnlockDialog
import judi.com.kottlinbase.ui.material.MaterialActivity
import judi.com.kottlinbase.ui.remover.BackgroundEditorActivity
import judi.com.kottlinbase.ui.seg.effect.AnimFragment
import judi.com.kottlinbase.ui.depper.effect.AnimatedPanelFragment
import judi.com.kottlinbase.ui.depper.effect.BlurFragment
import judi.com.kottlinbase.ui.seg.effect.BlurFragment as BlurToolFragment
import judi.com.kottlinbase.ui.depper.effect.ColorFragment
import judi.com.kottlinbase.ui.depper.effect.ColorPackDownloadFragment
import judi.com.kottlinbase.ui.depper.effect.FadingPanelFragment
import judi.com.kottlinbase.ui.depper.effect.FlarePanelFragment
import judi.com.kottlinbase.ui.depper.effect.MainToolsFragment
import judi.com.kottlinbase.ui.depper.effect.NoiseFragment
import judi.com.kottlinbase.ui.depper.effect.StickerFragment
import judi.com.kottlinbase.ui.menu.IconMenuAdapter

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_depper.*

import com.judi.deppereditor.BuildConfig
import com.judi.deppereditor.R

/**
 * Tool panels call in through DepperView, and segmentation results arrive through SegmentListener.
 * The open factory methods let a subclass supply a different tools panel, filter renderer,
 * segmenter or GIF check.
 */
open class DepperActivity : BaseActivity<Presenter<*>>(), DepperView, SegmentListener {
    /**
     * Used only to start BackgroundEditorActivity, so onActivityResult can tell its result apart
     * and rerun the default steps.
     */
    private val REQUEST_CODE: Int = 1000
    /**
     * Set true once a photo or video export finishes. It skips the exit prompt in onBackPressed
     * and makes finish report RESULT_OK.
     */
    private var exported: Boolean = false
    /**
     * The player attached to stikerView for the current animation type. onAnimTypeChange replaces
     * it, and exportVideo drives it one frame at a time.
     */
    private var renderer: AnimPlayer? = null

    /**
     * Held only while the export menu may be open, so a back press can dismiss it and clear the
     * reference.
     */
    private var powerMenu: CustomPowerMenu<MenuItem, IconMenuAdapter>? = null
    /**
     * Built in initView. Its outputDir is where the segmenter writes and where the background
     * editor is pointed to read.
     */
    var config: RenderConfig? = null
        private set
    /**
     * Read from the "arg_uri_content" extra. A missing or empty value closes the activity before
     * any other setup.
     */
    private var uriString: String? = null
    private var segmenter: Segmenter? = null
    /**
     * Created after config because the factory dereferences config. applyFilters does nothing
     * while this is null.
     */
    var filterProcessor: FilterRenderer? = null
        private set
    var layerLoader: ResourceRepository? = null
        private set
    /**
     * Holds every current edit setting. UI callbacks write to it on the main thread while
     * applyFilters reads it on the worker thread.
     */
    var script: Script? = null
        private set
    // The one worker that runs applyFilters; it ends after a minute with nothing to run.
    private val filterExecutor = ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue())
            .apply { allowCoreThreadTimeOut(true) }

    /**
     * Inflated by BaseActivity, which provides the synthetic views such as stikerView, preview and
     * btnMaterial.
     */
    override val layoutId: Int
        get() = R.layout.activity_depper

    /**
     * No presenter is used, so BaseActivity gets null.
     */
    override fun createPresenter(): Presenter<*>? {
        return null
    }

    /**
     * The tools panel is committed before the URI check, so it is queued even when the activity
     * closes straight away. After that the order matters: config has to exist before
     * createFilterProcessor and createSegmenter, because both read config with !!.
     */
    override fun initView() {
        showToolsFragment()

        if (intent != null && intent.hasExtra("arg_uri_content")) {
            uriString = intent.getStringExtra("arg_uri_content")
        }

        // isNullOrEmpty covers both a missing extra and an empty string. In either case the toast
        // shows and nothing after this point runs.
        if (uriString.isNullOrEmpty()) {
            Toast.makeText(this, R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The inner folder is named by the current time in milliseconds under a "detector" folder
        // in filesDir, so each opening of the editor works in a fresh directory.
        val frameFolder = BitmapSaver.getDirectory(BitmapSaver.getDirectory(filesDir, "detector"), System.currentTimeMillis().toString())
        config = RenderConfig(frameFolder.path)
                .setCleanOnExit(true)

        script = Script("abc")
        layerLoader = ResourceRepository(this)
        filterProcessor = createFilterProcessor()
        segmenter = createSegmenter()

        // The watermark waits for onReady so it is added only after the view can take stickers. It
        // is static, uses align 20 and fill type 0 in the same argument order as the layer
        // stickers, and is added with addTopSticker.
        stikerView.setOnStickerOperationListener(object : OnStickerOperationListener {
            override fun onStickersChanged() {}

            override fun onReady() {
                val drawable = AppCompatResources.getDrawable(this@DepperActivity, R.drawable.ic_watermark)
                val watermark = DrawableSticker(drawable, 20, 0, "WATERMARK")
                watermark.setStatic(true)
                watermark.setAlpha(200)
                stikerView.addTopSticker(watermark)
            }
        })

        // Shows the untouched image right away while segmentation runs. Its outcome comes back
        // through onMaskReady or onSegmentError.
        Glide.with(this).load(uriString).into(preview)
        showMessage(getString(R.string.msg_seg_step))
        // Both !! are safe here: uriString passed the empty check above, and segmenter was
        // assigned two lines earlier.
        segmenter!!.segment(uriString!!, this)

        // Starts with the player that onAnimTypeChange also uses for type 0, so the first state
        // matches an Anim type of 0.
        renderer = NoAnimPlayer()

        renderer?.attach(stikerView)
    }

    /**
     * Every getter and listener calls this before dereferencing script with !!, so a null script
     * is replaced by Script("name") instead of throwing.
     */
    fun ensureScript() {
        if (script == null) {
            script = Script("name")
        }
    }

    /**
     * These four getters give the tool panels the live objects inside script, not copies made
     * here. Changing a returned Blur or Fading therefore changes the script.
     */
    override val animation: Anim
        get() {
            ensureScript()
            return script!!.anim
        }

    override val blur: Blur
        get() {
            ensureScript()
            return script!!.blur
        }

    override val filterLevel: Int
        get() {
            ensureScript()
            return script!!.filterLevel
        }

    override val fading: Fading
        get() {
            ensureScript()
            return script!!.fading
        }


    /**
     * Open for subclasses. It reads config with !!, so it may only be called after initView has
     * set config.
     */
    open fun createFilterProcessor(): FilterRenderer {
        return FilterRenderer(this, config!!)
    }

    /**
     * The double "depper_segment_type" from Firebase Remote Config picks the segmenter. Zero or
     * below, which includes the library's 0.0 default for an unset key, selects MlSegmenter; any
     * positive value such as 1.0 selects SmartCropSegmenter. Both write into config.outputDir.
     */
    open fun createSegmenter(): Segmenter {
        if (FirebaseRemoteConfig.getInstance().getDouble("depper_segment_type") <= 0.0) {
            Log.d(className, ": MlSegment")
            return MlSegmenter(this, config!!.outputDir)
        }
        Log.d(className, ": SmartSegment")
        return SmartCropSegmenter(this, config!!.outputDir)
    }

    /**
     * The UI work is wrapped in runOnUiThread, so this callback can come from any thread. Nothing
     * is shown once the activity is finishing. flagId 999 goes to the restart dialog; any other
     * flag shows a dialog that can't be cancelled and whose only button closes the activity.
     */
    override fun onSegmentError(e: Exception?, flagId: Int) {
        runOnUiThread {
            hideProgress()
            if (!isFinishing) {
                if (flagId == 999) {
                    showRestartError()
                    return@runOnUiThread
                }
                AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setTitle(R.string.title_seg_error)
                        .setMessage(R.string.msg_seg_error)
                        .setPositiveButton(android.R.string.ok, object : AlertDialog.OnButtonClickListener {
                            override fun onClick(view: View) {
                                try {
                                    finish()
                                } catch (ex: Exception) {
                                }
                            }

                        })
                        .create()
                        .show()
            }
        }
    }

    /**
     * The bitmap argument is not used. The aspect ratio comes from filterProcessor.imageSize, for
     * example [1080, 1920] gives 1080/1920 = 0.5625. After the relayout, the default steps build
     * the first subject, inpainted background and blur stickers.
     */
    override fun onMaskReady(bitmap: Bitmap?) {
        runOnUiThread {
            val size = filterProcessor!!.imageSize
            stikerView.setRatio(size[0].toFloat() / size[1])
            stikerView.requestLayout()
            applyActions(defaultActions)
        }
    }

    /**
     * Open factory for the panel placed in R.id.toolsItem by showToolsFragment.
     */
    open fun createToolsFragment(): AnimatedPanelFragment {
        return MainToolsFragment()
    }

    /**
     * A back press is handled by the first case that applies. An open editor panel gets it first,
     * and is removed unless its own onBackPressed returns true. Next, an open export menu is
     * dismissed. Then, if nothing has been exported, a confirmation dialog appears. Only after an
     * export does the default back behaviour run.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.frmEditor)
        if (fragment != null && fragment.isVisible) {
            if (!(fragment as AnimatedPanelFragment).onBackPressed()) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
            return
        }
        if (powerMenu != null && powerMenu!!.isShowing()) {
            powerMenu!!.dismiss()
            powerMenu = null
            return
        }
        if (!exported) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.msg_exit)
                    .setPositiveButton(android.R.string.ok, object : AlertDialog.OnButtonClickListener {
                        override fun onClick(view: View) {
                            // The activity finishes here only when showInterstitial returns false.
                            // Otherwise it stays open, and onDismissed closes it when called with
                            // true.
                            if (!adsInteractor!!.showInterstitial(this@DepperActivity, 50, true)) {
                                finish()
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create()
                    .show()
            return
        }
        super.onBackPressed()
    }

    /**
     * Closes the activity only for a true result. A false result leaves the editor open.
     */
    override fun onDismissed(ok: Boolean) {
        if (ok) {
            finish()
        }
    }

    /**
     * Returns whether the view found a sticker with that name. The sticker guide dialog shows
     * after a successful selection, but only while AppPrefs reports no guide for
     * GuideDialog.stickerType.
     */
    override fun onStickerSelect(name: String): Boolean {
        val selected = stikerView.selectSticker(name)
        if (selected) {
            if (!AppPrefs.getInstance().hasGuide(GuideDialog.stickerType)) {
                val dlg = GuideDialog(this, GuideDialog.stickerType, getString(R.string.msg_guide_sticker))
                dlg.create()
                dlg.show()
            }
        }
        return selected
    }

    /**
     * Maps each tool container id to its panel, and ids not listed here are ignored. Noise,
     * sticker, fading, filter and flare also show the material guide. Focus opens
     * BackgroundEditorActivity on the segmented file outputDir/fileName, and its OK result reruns
     * the default steps in onActivityResult.
     */
    override fun onToolClick(resId: Int) {
        when (resId) {
            R.id.containerNoise -> {
                showMaterialGuide()
                showEditorFragment(NoiseFragment())
            }
            R.id.containerStiker -> {
                showMaterialGuide()
                showEditorFragment(StickerFragment())
            }
            R.id.containerAnim -> {
                showEditorFragment(AnimFragment())
            }
            R.id.containerBlur -> {
                showEditorFragment(BlurToolFragment())
            }
            R.id.containerBlurPlus -> {
                showEditorFragment(BlurFragment())
            }
            R.id.containerFading -> {
                showMaterialGuide()
                showEditorFragment(FadingPanelFragment())
            }
            R.id.containerFilter -> {
                showMaterialGuide()
                showEditorFragment(ColorFragment())
            }
            R.id.containerFlare -> {
                showMaterialGuide()
                showEditorFragment(FlarePanelFragment())
            }
            R.id.containerFocus -> {
                val intent = Intent(this, BackgroundEditorActivity::class.java)
                intent.putExtra("arg_path", File(config!!.outputDir, config!!.fileName).path)
                intent.putExtra("arg_folder", config!!.outputDir)
                startActivityForResult(intent, REQUEST_CODE)
            }
        }
    }

    /**
     * The incoming Blur takes the level of the current one before it replaces script.blur, so
     * switching blur type keeps the strength. For example, level 40 stays 40. The subject and blur
     * steps then run again.
     */
    override fun onBlurTypeChange(blur: Blur) {
        Log.d(className, ": onBlurTypeChange " + blur)
        ensureScript()
        blur.level = script!!.blur.level
        script!!.blur = blur
        applyActions(listOf(SUBJECT_FILTER, BLUR_FILTER))
    }

    /**
     * Calls are queued on one worker thread, so back-to-back changes run applyFilters one after
     * another, never at the same time on the same script.
     */
    fun applyActions(actions: List<String>) {
        // The wait message shows before the work is queued. The dismissProgress post at the end of
        // applyFilters hides it, and so does any early return there.
        showMessage(getString(R.string.msg_please_wait))
        filterExecutor.execute {
            applyFilters(this@DepperActivity, actions)
        }
    }

    /**
     * Only colorPattern changes, so only the background and foreground filter steps run again. The
     * subject, inpainting and blur results stay as they were.
     */
    override fun onColorChange(color: Color) {
        Log.d(className, "onColorChange: " + color)
        ensureScript()
        script!!.colorPattern = color.path
        applyActions(listOf(BG_FILTER, FG_FILTER))
    }

    /**
     * The level feeds the same BG and FG steps as the colour pattern, so both layers are rebuilt.
     */
    override fun onColorLevelChange(level: Int) {
        Log.d(className, ": onColorLevelChange" + level)
        ensureScript()
        script!!.filterLevel = level
        applyActions(listOf(BG_FILTER, FG_FILTER))
    }

    /**
     * Fading is read only by the blur step, so only the blur sticker is rebuilt.
     */
    override fun onFadingLevelChange(level: Int) {
        ensureScript()
        script!!.fading.level = level
        applyActions(listOf(BLUR_FILTER))
    }

    /**
     * Only the blur step reads blur.level, so only that step runs again.
     */
    override fun onBlurLevelChange(level: Int) {
        Log.d(className, ": onBlurLevelChange " + level)
        ensureScript()
        script!!.blur.level = level
        applyActions(listOf(BLUR_FILTER))
    }

    /**
     * featherSmooth changes the subject edge, and the blur layer is rebuilt with it, so both steps
     * run.
     */
    override fun onFeatherChange(level: Int) {
        Log.d(className, ": onFeatherChange" + level)
        ensureScript()
        script!!.featherSmooth = level
        applyActions(listOf(SUBJECT_FILTER, BLUR_FILTER))
    }

    /**
     * The type is stored even when no branch matches, in which case the current player stays
     * attached. Type 0 stops the old player, while types 1 and 2 release it. Each branch attaches
     * a new player to stikerView before returning.
     */
    override fun onAnimTypeChange(anim: Anim) {
        Log.d(className, ": onAnimTypeChange" + anim.type)
        ensureScript()
        script!!.anim.type = anim.type
        when (anim.type) {
            0 -> {
                renderer?.stop()
                renderer = NoAnimPlayer()
                renderer!!.attach(stikerView)
            }

            1 -> {
                renderer?.release()
                renderer = ParallaxPlayer()
                renderer!!.attach(stikerView)
            }
            2 -> {
                renderer?.release()
                renderer = RefractionPlayer()
                renderer!!.attach(stikerView)
            }
        }
    }

    /**
     * The amplitude is saved in the script and passed to the view on every call. The view redraws
     * at once only while the current player reports it is running.
     */
    override fun onAnimAmplitudeChange(amplitude: Int) {
        Log.d(className, ": onAnimAmplitudeChange" + amplitude)
        ensureScript()
        script!!.anim.amplitude = amplitude
        stikerView.setAmplitude(amplitude)
        if (renderer != null) {
            if (renderer!!.isRunning()) {
                stikerView.redraw()
            }
        }

    }

    override fun onStickerRemove(name: String) {
        stikerView.removeSticker(name)
    }

    /**
     * The level is applied to whichever sticker is currently selected, through setSelectedOpacity.
     */
    override fun onStickerLevelChange(name: String, level: Int) {
        stikerView.setSelectedOpacity(level)
    }

    /**
     * Any sticker named by the flare key is removed and script.flarePath is updated at once. The
     * new image is added only after it loads in addImageSticker.
     */
    override fun addFlareSticker(name: String, path: String, align: Int, fillType: Int) {
        Log.d(className, ": addFlareSticker" + path)
        ensureScript()
        stikerView.removeSticker(FLARE_FILTER)
        script!!.flarePath = path
        addImageSticker(name, path, align, fillType)
    }

    /**
     * Works like addFlareSticker, but uses the noise key and script.noisePath.
     */
    override fun addNoiseSticker(name: String, path: String, align: Int, fillType: Int) {
        Log.d(className, ": addNoiseSticker" + path)
        ensureScript()
        stikerView.removeSticker(NOISE_FILTER)
        script!!.noisePath = path
        addImageSticker(name, path, align, fillType)
    }

    /**
     * The order in this list does not matter. applyFilters checks membership and always runs its
     * steps as inpainting, subject, blur, background, then foreground.
     */
    private val defaultActions: List<String>
        get() = listOf(SUBJECT_FILTER, INPAINTING_FILTER, BLUR_FILTER)

    /**
     * Creates the repository on first call if initView has not done so yet. Later calls return the
     * same instance.
     */
    override fun provideRepository(): ResourceRepository {
        if (layerLoader == null) {
            layerLoader = ResourceRepository(this)
        }
        return layerLoader!!
    }

    /**
     * Layers reload only when the resolved path differs from the stored one, so choosing the same
     * pack again does nothing. The stored value is stickerDir joined with the pack name.
     */
    override fun onStickerPackSelect(name: String) {
        ensureScript()
        val selectedFile = File(layerLoader!!.stickerDir, name)
        if (script!!.stikerPath != selectedFile.path) {
            script!!.stikerPath = selectedFile.path
            loadLayers()
        }
    }

    /**
     * Mode 1 is the HD path and uses up one "HD_VIDEO" count. Mode 2 comes from the plain video
     * menu item. When a sticker pack is set, the user is first asked to enable animation.
     * Otherwise the video is exported at 24 fps in the size computeOutputSize gives for the view
     * and mode.
     */
    private fun startExport(mode: Int) {
        if (mode == 1) {
            AppPrefs.getInstance().decrementCount("HD_VIDEO")
        }
        if (script!!.stikerPath.isNotEmpty()) {
            showAnimPrompt(mode)
        } else {
            val frmSize = VideoEncoder.computeOutputSize(stikerView.width, stikerView.height, mode)
            exportVideo(24, frmSize[0], frmSize[1])
        }
    }

    /**
     * Does nothing unless the renderer, script and repository all exist. execute resolves the
     * sticker path and builds the layers, and onComplete swaps them into the view.
     */
    private fun loadLayers() {
        if (filterProcessor == null || script == null || layerLoader == null) {
            return
        }
        showProgress()
        runTask(object : Callback<List<Layer>> {
            @Throws(Exception::class)
            override fun execute(): List<Layer> {
                val name = script!!.stikerPath
                var file = File(name)
                // An absolute path is used as is. A relative one is resolved by getStyleFile using
                // the script name.
                if (!file.isAbsolute) {
                    file = layerLoader!!.getStyleFile(script!!.name, script!!.stikerPath)
                }

                Log.d(className, "loadLayer:stiker path " + file.path)
                val list = filterProcessor!!.buildLayers(file.path, script!!)
                // Only layers whose name contains the sticker prefix get a drawable. Glide loads
                // each one with both caches skipped and blocks on submit().get() until it is
                // ready.
                for (layer in list) {
                    if (layer.name.contains(STICKER_PREFIX)) {
                        Log.d(className, ":load layer name  " + layer.path)
                        layer.drawable = Glide.with(this@DepperActivity)
                                .asDrawable()
                                .load(layer.path)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .submit().get()
                    }
                }
                return list
            }

            // Every sticker with the prefix is removed before the new set is added, so packs never
            // stack. A layer without a drawable adds no sticker, but its name still goes to
            // orderStickers, which receives every name in build order.
            override fun onComplete(result: List<Layer>) {
                if (isFinishing) return
                hideProgress()
                stikerView.removeStickersByPrefix(STICKER_PREFIX)
                val layers = result as MutableList<Layer>
                val names: MutableList<String> = mutableListOf()
                for (layer in layers) {
                    names.add(layer.name)
                    if (layer.drawable != null) {
                        val sticker = DrawableSticker(layer.drawable,
                                layer.align,
                                layer.fillType,
                                layer.name)
                        sticker.setParallax(layer.parallaxAmplitude)
                        sticker.setStatic(layer.static)

                        stikerView.addSticker(sticker)
                    }
                }
                stikerView.orderStickers(names)
                names.clear()
                layers.clear()
            }
        })
    }

    /**
     * Returns silently when the file does not exist. The .gif suffix check in isGif decides
     * whether Glide decodes the file as a GifDrawable or as an ordinary drawable.
     */
    private fun addImageSticker(name: String, path: String, align: Int, fillType: Int) {
        if (!File(path).exists()) {
            return
        }
        runTask(object : Callback<Any> {
            @Throws(Exception::class)
            override fun execute(): Any {
                return if (isGif(path)) {
                    Glide.with(this@DepperActivity)
                            .asGif()
                            .load(path)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .submit().get()
                } else {
                    Glide.with(this@DepperActivity)
                            .asDrawable()
                            .load(path)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .submit().get()
                }
            }

            // Both sticker kinds use SCREEN blending with the caller's align, fill type and name.
            // Nothing is added once the activity is finishing.
            override fun onComplete(result: Any) {
                if (!isFinishing) {
                    if (result is GifDrawable) {
                        val gifSticker = GifSticker(result,
                                PorterDuff.Mode.SCREEN,
                                align,
                                fillType,
                                name)
                        stikerView.addSticker(gifSticker)

                    } else {
                        val imageSticker = BitmapSticker(result as BitmapDrawable,
                                PorterDuff.Mode.SCREEN,
                                align,
                                fillType,
                                name)
                        stikerView.addSticker(imageSticker)
                    }
                }
            }
        })
    }

    /**
     * The pack download runs in a dialog fragment tagged "DownloadColorDialog".
     */
    override fun onDownloadColorPack(packName: String) {
        ColorPackDownloadFragment.newInstance(packName)
                .show(supportFragmentManager, "DownloadColorDialog")
    }

    /**
     * OK switches to type 1, the parallax player, through onAnimTypeChange and then exports at 24
     * fps. The dialog has no other button that starts an export.
     */
    private fun showAnimPrompt(mode: Int) {
        AlertDialog.Builder(this)
                .setMessage(R.string.msg_eanble_anim)
                .setPositiveButton(android.R.string.ok, object : AlertDialog.OnButtonClickListener {
                    override fun onClick(view: View) {
                        onAnimTypeChange(Anim(1))
                        val frmSize = VideoEncoder.computeOutputSize(stikerView.width, stikerView.height, mode)
                        exportVideo(24, frmSize[0], frmSize[1])
                    }

                })
                .create()
                .show()
    }

    /**
     * The dialog is tied to the "HD_VIDEO" key that startExport(1) counts down.
     */
    private fun showHdUnlockDialog() {
        UnlockDialog(this, "HD_VIDEO", getString(R.string.msg_unlock_video_hd),
                object : UnlockDialog.OnWatchAdsListener {
                    override fun onWatchAds(tag: String) {
                        if (isFinishing) return
                        // When showRewardAd returns false, export starts at once. Otherwise it
                        // starts only from onUserEarnedReward, after the reward count has been stored.
                        if (!adsInteractor!!.showRewardAd(this@DepperActivity,
                                        "HD_VIDEO",
                                        object : RewardListener {
                                            override fun onUserEarnedReward(rewardItem: RewardItem) {
                                                Log.d(className, "onUserEarnedReward: " + rewardItem.type + "/" + rewardItem.amount)
                                                AppPrefs.getInstance().setCount(rewardItem.type, rewardItem.amount)
                                                startExport(1)
                                            }

                                        }))
                            startExport(1)
                    }

                }).showDialog()
    }

    /**
     * Skipped unless the activity is resumed, because a fragment commit after the state has been
     * saved throws IllegalStateException. Any other exception is swallowed too, so the tap does
     * nothing. replace keeps at most one panel in frmEditor.
     */
    private fun showEditorFragment(fragment: AnimatedPanelFragment) {
        if (!isResumed) return
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out)
            transaction.replace(R.id.frmEditor, fragment)
            transaction.commit()
        } catch (e: Exception) {

        }
    }

    /**
     * Unlike showEditorFragment, this has no resumed check because it runs from initView. A
     * failing commit is swallowed.
     */
    private fun showToolsFragment() {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.toolsItem, createToolsFragment())
            transaction.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * The view is flattened into a bitmap on the calling thread before the task starts, so later
     * edits do not reach the saved image. The saved file is named "deeper_" followed by the
     * current milliseconds and ".jpg".
     */
    private fun exportPhoto() {
        showProgress()
        val bitmap = stikerView.createBitmap()
        runTask(object : Callback<String> {
            @Throws(Exception::class)
            override fun execute(): String { //save
                val name = "deeper_" + System.currentTimeMillis() + ".jpg"
                // On Android 10 (Q) and later, saveImageQ stores the image and returns the string
                // passed on. Earlier versions write into DCIM/Deeper, run a media scan for the
                // file, and return a FileProvider content URI whose authority is the application
                // id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return BitmapSaver.saveImageQ(this@DepperActivity, bitmap, name, "Deeper")
                } else {
                    var destDir: File = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM)
                    destDir = BitmapSaver.getDirectory(destDir, "Deeper")
                    if (!destDir.exists()) {
                        destDir.mkdirs()
                    }
                    val path = BitmapSaver.saveImage(this@DepperActivity,
                            Bitmap.CompressFormat.JPEG,
                            destDir, bitmap, name)
                    MediaScannerConnection.scanFile(this@DepperActivity, arrayOf(path), arrayOf("image/*"), null)
                    return FileProvider.getUriForFile(this@DepperActivity, BuildConfig.APPLICATION_ID, File(path)).toString()
                }
            }

            // exported is set only if the activity is still open. The result screen gets the URI
            // string as "arg_uri".
            override fun onComplete(uri: String) {
                if (!isFinishing) {
                    hideProgress()
                    exported = true
                    val intent = Intent(this@DepperActivity, ResultDetailActivity::class.java)
                    intent.putExtra("arg_uri", uri)
                    startActivity(intent)
                }
            }
        })
    }

    /**
     * The first frame is captured on the calling thread before the worker starts. The worker then
     * repeats three things: save the current bitmap as frame_N.jpg, have the main thread advance
     * the player and capture the next bitmap, and wait for that to finish. The loop ends once the
     * player reports completed. If it completes after three nextFrame calls, frame_0 to frame_2
     * are saved and count is 3.
     */
    private fun exportVideo(frameRate: Int, width: Int, height: Int) {
        Log.d(className, ": captionFrame$width/$height")
        val msgExport = getString(R.string.msg_exporting)
        showMessage(msgExport)

        renderer!!.setFrameRate(frameRate)
        val bitmapRef = Ref.ObjectRef<Bitmap>()
        bitmapRef.element = stikerView.createBitmap(width, height)
        val activity = this

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val tmpdir = File(activity.cacheDir, System.currentTimeMillis().toString())
            tmpdir.mkdirs()
            val count = Ref.IntRef()
            do {
                // A fresh latch for each frame keeps the worker waiting until the main thread has
                // swapped bitmapRef. Without it the worker could save the same bitmap twice or
                // read it while it is being replaced.
                val latch = CountDownLatch(1)
                //save all frames
                BitmapSaver.saveToPath(activity, File(tmpdir, "frame_" + count.element + ".jpg").path, bitmapRef.element, Bitmap.CompressFormat.JPEG)
                count.element++
                runOnUiThread {
                    showMessage("$msgExport (${count.element})")
                    renderer!!.nextFrame()
                    bitmapRef.element = stikerView.createBitmap(width, height)
                    latch.countDown()
                }
                latch.await()
            } while (!renderer!!.isCompleted())

            // From here on the worker only encodes. The capture loop has already ended.
            runOnUiThread {
                showMessage(getString(R.string.msg_video_encode))
            }
            // Both callbacks return to the main thread and do nothing visible if the activity is
            // finishing. On success exported is set and the frame folder deleted before that
            // check. On error the folder is kept, and message is shown with !!.
            val videoEncoder = VideoEncoder(activity, object : VideoEncoder.VideoEncoderCallback {
                override fun onEncodingComplete(uri: Uri?, path: String) {
                    exported = true
                    tmpdir.deleteRecursively()
                    runOnUiThread {
                        if (!isFinishing) {
                            hideProgress()
                            renderer?.reset()
                            val intent = Intent(activity, ResultDetailActivity::class.java)
                            intent.putExtra("arg_uri", uri.toString())
                            startActivity(intent)
                        }
                    }
                }

                override fun onEncodingError(message: String?) {
                    runOnUiThread {
                        if (!isFinishing) {
                            hideProgress()
                            Toast.makeText(activity, message!!, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            })
            // If frames were saved, count is lowered to the last frame index and buffer holds 0 to
            // that index. Six passes follow, odd passes forward and even passes reversed. With
            // count 3, buffer is [0,1,2] and framesId holds 18 entries: 0,1,2,2,1,0 three times.
            // If the folder is missing, the worker resets the player and shows the error toast
            // instead.
            if (tmpdir.exists() && tmpdir.listFiles() != null) {
                count.element--
                val framesId: ArrayList<Int> = arrayListOf()
                val buffer: ArrayList<Int> = arrayListOf()
                for (i in 0..count.element) {
                    buffer.add(i)
                }
                // play the captured frames forward and backward alternately
                for (i in 1..6) {
                    if (i % 2 == 0) {
                        framesId.addAll(buffer.reversed())
                    } else {
                        framesId.addAll(buffer)
                    }
                }

                // frameIndex starts at 0, and frame 0 is queued by hand below. Each call of the
                // callback given to startEncoding moves the index up by one and queues that frame.
                // When the index reaches framesId.size the callback calls stopEncoding instead;
                // with 18 entries this happens on the 18th call.
                val frameIndex = Ref.IntRef()
                videoEncoder.startEncoding(width, height, "Deeper", "deeper_" + System.currentTimeMillis() + ".mp4", {
                    if (++frameIndex.element >= framesId.size) {
                        videoEncoder.stopEncoding()
                    } else {
                        Log.d(className, ": requireFrame >> " + frameIndex.element)
                        val nxt = File(tmpdir, "frame_" + framesId[frameIndex.element] + ".jpg")
                        if (nxt.exists()) {
                            videoEncoder.queueFrame(BitmapFactory.decodeFile(nxt.path))
                        }
                    }
                })

                //send first
                videoEncoder.queueFrame(
                        BitmapFactory.decodeFile(File(tmpdir, "frame_" + framesId[frameIndex.element] + ".jpg").path))
                return@execute
            }
            runOnUiThread {
                renderer?.reset()
                hideProgress()
                Toast.makeText(activity, R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
            }
        }
        // The worker ends once the export is done.
        executor.shutdown()
    }

    /**
     * An export during this session turns every way of leaving through finish into a RESULT_OK for
     * the caller.
     */
    override fun finish() {
        if (exported) {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }

    /**
     * Opens the material screen. The steps do not rerun when it returns.
     */
    fun onMaterialClick(view: View) {
        Intent(this, MaterialActivity::class.java).let {
            startActivity(it)
        }
    }

    /**
     * GIF stickers and the player follow the activity's lifecycle, so neither keeps animating
     * while the activity is paused.
     */
    override fun onResume() {
        super.onResume()
        stikerView?.resumeGifs()
        renderer?.resume()
    }

    override fun onPause() {
        super.onPause()
        stikerView?.pauseGifs()
        renderer?.pause()
    }

    /**
     * An OK result from the background editor reruns the default pipeline on the files in
     * outputDir.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with any other request code, or without an OK result code, are passed to super
        // only.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) { //editor return
            applyActions(defaultActions)
        }
    }


    /**
     * The match is on the exact, case-sensitive suffix. "a.gif" is a GIF, while "a.GIF" and
     * "a.gif?x" are decoded as ordinary drawables.
     */
    open fun isGif(path: String): Boolean {
        return path.endsWith(".gif")
    }

    /**
     * When script.exportPhotoOnly() is true, the photo is saved straight away and no menu appears.
     * Otherwise the menu's positions match the order of addItem: 0 photo, 1 normal video (mode 2),
     * and any other position HD video (mode 1). HD goes straight to export when "HD_VIDEO" is
     * purchased, and otherwise through the unlock dialog.
     */
    fun onExportClick(view: View) {
        ensureScript()
        if (script!!.exportPhotoOnly()) {
            exportPhoto()
            return
        }

        powerMenu = CustomPowerMenu.Builder<MenuItem, IconMenuAdapter>(this, IconMenuAdapter())
                .addItem(MenuItem(getString(R.string.btn_export_photo), R.drawable.ic_export_photo))
                .addItem(MenuItem(getString(R.string.btn_export_video), R.drawable.ic_export_video))
                .addItem(MenuItem(getString(R.string.btn_export_video_hd), R.drawable.ic_export_video_hd))
                .setAnimation(MenuAnimation.DROP_DOWN)
                .setShowBackground(false)
                .setMenuRadius(16f)
                .setMenuShadow(10f)
                .setOnMenuItemClickListener(object : OnMenuItemClickListener<MenuItem> {
                    override fun onItemClick(position: Int, item: MenuItem) {
                        powerMenu?.dismiss()
                        when (position) {
                            0 -> {
                                exportPhoto()
                            }
                            1 -> {
                                startExport(2)
                            }
                            else -> {
                                if (isPurchased("HD_VIDEO")) {
                                    startExport(1)
                                } else {
                                    showHdUnlockDialog()
                                }
                            }
                        }
                    }
                })
                .build()
        // The menu opens at offsets of 20 and 20 from the export button. onBackPressed can close
        // it while powerMenu is set.
        powerMenu!!.showAsDropDown(view, 20, 20)
    }

    /**
     * This dialog cannot be cancelled, so OK is the only way out. It calls restartApp, and any
     * exception thrown there is ignored.
     */
    private fun showRestartError() {
        AlertDialog.Builder(this)
                .setTitle(R.string.msg_unknow_error)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setMessage(R.string.msg_try_restart_app)
                .setPositiveButton(android.R.string.ok, object : AlertDialog.OnButtonClickListener {
                    override fun onClick(view: View) {
                        try {
                            restartApp()
                        } catch (ex: Exception) {
                        }
                    }
                })
                .create()
                .show()
    }

    /**
     * Points guide "Material_guide" at btnMaterial after a 300 delay. It cannot be dismissed by
     * touches outside it.
     */
    private fun showMaterialGuide() {
        GuideView.Builder(this)
                .setGuideId("Material_guide")
                .setTarget(btnMaterial)
                .setTitle(getString(R.string.guide_download_material))
                .setTitleGravity(Gravity.CENTER)
                .setDismissible(false)
                .setDelay(300)
                .build()
                .show()
    }

    /**
     * These keys double as sticker names. BLUR and SUBJECT name the stickers made in
     * addBlurSticker and addSubjectSticker, and the prefix marks sticker-pack layers. The getters
     * hand the same strings to other classes.
     */
    companion object {

        private val SUBJECT_FILTER = "SUBJECT"
        private val INPAINTING_FILTER = "INPANTING"
        private val BLUR_FILTER = "BLUR"
        private val BG_FILTER = "BG_FILTER"
        private val FG_FILTER = "FG_FILTER"
        private var STICKER_PREFIX = "sticker_"
        private var NOISE_FILTER = "NOISE"
        private var FLARE_FILTER = "FLARE"
        fun getBlurKey(): String {
            return BLUR_FILTER
        }

        fun getFlareKey(): String {
            return FLARE_FILTER
        }

        fun getNoiseKey(): String {
            return NOISE_FILTER
        }

        fun getStickerPrefix(): String {
            return STICKER_PREFIX
        }

        fun getSubjectKey(): String {
            return SUBJECT_FILTER
        }

        /**
         * Runs on filterExecutor and receives the activity as a parameter. Every result is posted
         * to the main thread through a Handler, and each posted callback checks isFinishing first.
         * The steps run in a fixed order no matter how the list is ordered. A null from the
         * background or foreground step skips only that step.
         */
        private fun applyFilters(activity: DepperActivity, actions: List<String>) {
            val uiHandler = Handler(Looper.getMainLooper())
            if (activity.filterProcessor == null || activity.script == null) {
                return
            }

            // Timing is measured separately for each step and logged under "TAG " after the step
            // ends.
            var startTime = System.currentTimeMillis()
            if (actions.contains(INPAINTING_FILTER)) {
                uiHandler.post {
                    showSubjectStep(activity)
                }
                // A false result from inpainting, or a null from the subject or blur step below,
                // closes the progress and skips every later step.
                if (!activity.filterProcessor!!.inpaintBackground(activity.script!!)) {
                    uiHandler.post { dismissProgress(activity) }
                    return
                }
                Log.d("TAG ", "filter INPANTING " + (System.currentTimeMillis() - startTime) + " ms")
                startTime = System.currentTimeMillis()
            }
            // A non-null subject result does two things on the main thread: it changes the message
            // to the apply-colour step and adds the subject sticker.
            if (actions.contains(SUBJECT_FILTER)) {
                val originDrawable = activity.filterProcessor!!.renderMaskedForeground(activity.script!!)
                if (originDrawable == null) {
                    uiHandler.post { dismissProgress(activity) }
                    return
                } else {
                    uiHandler.post {
                        showApplyColor(activity, originDrawable)
                    }
                }
                Log.d("TAG ", "filter SUBJECT " + (System.currentTimeMillis() - startTime) + " ms")
                startTime = System.currentTimeMillis()
            }

            // The blur output is added below the SUBJECT sticker by addBlurSticker.
            if (actions.contains(BLUR_FILTER)) {
                val blurDrawable = activity.filterProcessor!!.renderBlurredBackground(activity.script!!)
                if (blurDrawable == null) {
                    uiHandler.post { dismissProgress(activity) }
                    return
                } else {
                    uiHandler.post {
                        onBlurFiltered(activity, blurDrawable)
                    }
                }
                Log.d("TAG ", "filter BLUR " + (System.currentTimeMillis() - startTime) + " ms")
                startTime = System.currentTimeMillis()
            }
            // The background filter result also goes through addBlurSticker. It therefore takes
            // the BLUR name and the same place below SUBJECT as the blur step's output.
            if (actions.contains(BG_FILTER)) {
                val bgDrawable = activity.filterProcessor!!.backgroundLayer(activity.script!!)
                if (bgDrawable != null) {
                    uiHandler.post {
                        onBgFiltered(activity, bgDrawable)
                    }
                }
                Log.d("TAG ", "filter BG_FILTER " + (System.currentTimeMillis() - startTime) + " ms")
                startTime = System.currentTimeMillis()
            }
            // The foreground filter result goes through addSubjectSticker, so it is added under
            // the SUBJECT name.
            if (actions.contains(FG_FILTER)) {
                val fgDrawable = activity.filterProcessor!!.subjectLayer(activity.script!!)
                if (fgDrawable != null) {
                    uiHandler.post {
                        onFgFiltered(activity, fgDrawable)
                    }
                }
                Log.d("TAG ", "filter FG_FILTER " + (System.currentTimeMillis() - startTime) + " ms")
            }
            // Reached only when no required step failed. The progress is hidden even if the BG or
            // FG step skipped its result.
            uiHandler.post {
                dismissProgress(activity)
            }
        }

        /**
         * These helpers run on the main thread. They skip the view change once the activity is
         * finishing, because the view may already be gone.
         */
        private fun onFgFiltered(activity: DepperActivity, fgDrawable: Drawable) {
            if (!activity.isFinishing) {
                activity.addSubjectSticker(fgDrawable)
            }
        }

        private fun onBgFiltered(activity: DepperActivity, bgDrawable: Drawable) {
            if (!activity.isFinishing) {
                activity.addBlurSticker(bgDrawable)
            }
        }

        private fun onBlurFiltered(activity: DepperActivity, blurDrawable: Drawable) {
            if (!activity.isFinishing) {
                activity.addBlurSticker(blurDrawable)
            }
        }

        /**
         * Called through the handler before inpainting starts, so the message can show while the
         * worker is busy.
         */
        private fun showSubjectStep(activity: DepperActivity) {
            if (!activity.isFinishing) {
                activity.showMessage(activity.getString(R.string.msg_subject_step))
            }
        }

        private fun showApplyColor(activity: DepperActivity, originDrawable: Drawable) {
            if (!activity.isFinishing) {
                activity.showMessage(activity.getString(R.string.msg_apply_color))
                activity.addSubjectSticker(originDrawable)
            }
        }

        /**
         * Unlike the other helpers, this one does not check isFinishing, so the progress is hidden
         * even while the activity closes.
         */
        private fun dismissProgress(activity: DepperActivity) {
            activity.hideProgress()
        }
    }

    /**
     * Uses align 16 and fill type 2, like the subject sticker, with parallax -0.7 against the
     * subject's 0. It is static and placed below the sticker named SUBJECT.
     */
    private fun addBlurSticker(blurDrawable: Drawable) {
        val blurSticker = DrawableSticker(blurDrawable, 16, 2, BLUR_FILTER)
        blurSticker.setParallax(-0.7f)
        blurSticker.setStatic(true)
        stikerView.addStickerBelow(blurSticker, SUBJECT_FILTER)
    }

    /**
     * Added with plain addSticker under the SUBJECT name, which the blur sticker uses as its
     * anchor. It is static with parallax 0.
     */
    private fun addSubjectSticker(originDrawable: Drawable) {
        val originSticker = DrawableSticker(originDrawable, 16, 2, SUBJECT_FILTER)
        originSticker.setParallax(0f)
        originSticker.setStatic(true)
        stikerView.addSticker(originSticker)
    }

}
