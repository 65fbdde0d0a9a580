/*
 * Turns the stored photo, its mask and style images into the layers of a layered depth picture,
 * using OpenCV for inpainting and mask work, GPUImage for blur and colour lookup, and CGE for
 * text-configured adjustments. The order of calls matters: inpaintBackground writes the inpainted
 * image that renderBlurredBackground blurs and saves as the background file, and
 * renderMaskedForeground cuts out and saves the subject file. backgroundLayer and subjectLayer
 * later reload those two files and recolour them. Every GPU step goes through the one shared
 * gpuImage, so each step sets its own filter right before applying it. buildLayers then lists the
 * blur, subject, sticker, noise and flare layers, with stickers read from a folder by file-name
 * prefix.
 */
package judi.com.kottlinbase.ui.depper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.judi.deppereditor.R

import java.io.File

import app.common.util.BitmapSaver
import app.common.util.RenderConfig

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.model.Layer
import judi.com.kottlinbase.model.Script
import judi.com.kottlinbase.ui.blur.CircleBlurFilter
import judi.com.kottlinbase.ui.blur.CrossBlurFilter
import judi.com.kottlinbase.ui.blur.HorizontalBlurFilter
import judi.com.kottlinbase.ui.blur.LevelFilter
import judi.com.kottlinbase.ui.blur.MaskingFilter
import judi.com.kottlinbase.ui.blur.SkewBlurFilter
import judi.com.kottlinbase.ui.blur.SlantedBlurFilter
import judi.com.kottlinbase.ui.blur.VerticalBlurFilter

import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.photo.Photo
import org.wysaid.nativePort.CGENativeLibrary

/**
 * Render các filter ảnh (GPUImage + CGE + OpenCV) ra Drawable.
 * Lưu kết quả render ra file.
 */
open class FilterRenderer(
    val context: Context,
    val config: RenderConfig
) : CGENativeLibrary.LoadImageCallback {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private val tag = javaClass.simpleName
    /**
     * The filter set on it stays until the next setFilter, so every method here sets its filter
     * immediately before calling getBitmapWithFilterApplied.
     */
    var gpuImage = GPUImage(context)
        private set

    /**
     * Registers this object as CGE's image-loading callback, with null as the extra argument, as
     * soon as the renderer is built.
     */
    init {
        CGENativeLibrary.setLoadImageCallback(this, null)
    }

    // ── Filtered layers ──────────────────────────────────────────
    fun backgroundLayer(script: Script): Drawable? {
        Log.d(tag, "backgroundFilterLayer: $script")
        // background.jpg is written by renderBlurredBackground; until that has run, this method
        // returns null.
        val file = backgroundFile()
        if (!file.exists()) return null
        var bmp = ImageHelper.loadBitmap(context, file)
        // colorFilter returns null for an empty or missing pattern, and the bitmap then stays as
        // loaded.
        colorFilter(script.colorPattern, script.filterLevel)?.let {
            gpuImage.setFilter(it)
            bmp = gpuImage.getBitmapWithFilterApplied(bmp)
        }
        // The CGE adjustment runs at full strength here (100 maps to 1.0), while
        // renderBlurredBackground uses the script's filterLevel.
        val result = if (script.bgFilter.isNotEmpty()) applyAdjust(bmp, script.bgFilter, 100) else bmp
        return BitmapDrawable(context.resources, result)
    }

    fun subjectLayer(script: Script): Drawable? {
        Log.d(tag, ": subjectFilterLayer: $script")
        // subject.png is written by renderMaskedForeground, so before that has run this returns
        // null.
        val file = subjectFile()
        if (!file.exists()) return null
        var bmp = ImageHelper.loadBitmap(context, file)
        colorFilter(script.colorPattern, script.filterLevel)?.let {
            gpuImage.setFilter(it)
            bmp = gpuImage.getBitmapWithFilterApplied(bmp)
        }
        val result = if (script.fgFilter.isNotEmpty()) applyAdjust(bmp, script.fgFilter, 100) else bmp
        return BitmapDrawable(context.resources, result)
    }

    // ── Files ────────────────────────────────────────────────────
    fun imageFile() = File(config.directory(), config.imageName())
    fun subjectFile() = File(config.directory(), "subject.png")
    fun backgroundFile() = File(config.directory(), "background.jpg")
    /**
     * Creating the folder on each call lets colorFilter resolve relative pattern names without a
     * separate setup step.
     */
    fun styleDir() = File(context.filesDir, "style").apply { mkdirs() }

    val imageSize: IntArray
        get() {
            // With inJustDecodeBounds only the header is read, so no pixel memory is allocated and
            // decodeFile fills just the out fields.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(imageFile().path, opts)
            // If the file is missing or can't be decoded, Android leaves both fields at -1, so the
            // result is [-1, -1].
            return intArrayOf(opts.outWidth, opts.outHeight)
        }


    /** Builds the blur filter group for the script's blur type. */
    fun buildBlurFilter(script: Script): GPUImageFilterGroup {
        // blurScale maps level 0..100 onto each type's own range, e.g. DEF at level 50 gives 1.1
        // and HORIZONTAL at level 50 gives 20.
        val level = blurScale(script.blur.type, script.blur.level)
        val blurGroup = GPUImageFilterGroup()
        // A fading level of 30 becomes a falloff of 0.3; only the shaped blurs below receive it.
        val falloff = ImageHelper.mapRange(script.fading.level.toFloat(), 0f, 100f, 0f, 1f)
        // A type not matched here leaves the group with no filter.
        when (script.blur.type) {
            Blur.DEF -> blurGroup.addFilter(GPUImageGaussianBlurFilter(level))
            Blur.CIRCLE -> blurGroup.addFilter(CircleBlurFilter(context, level, falloff))
            Blur.SQUARE -> blurGroup.addFilter(SlantedBlurFilter(context, level, falloff))
            Blur.RECT -> blurGroup.addFilter(CrossBlurFilter(context, level, falloff))
            Blur.QUARD -> blurGroup.addFilter(SkewBlurFilter(context, level, falloff))
            // These three types take their shader from a raw resource and receive only the level,
            // not the falloff.
            Blur.GLITCH_ZOOM -> blurGroup.addFilter(LevelFilter(context, R.raw.glitter_zoom, level))
            Blur.CRT_TV -> blurGroup.addFilter(LevelFilter(context, R.raw.crt_tv, level))
            Blur.CROSS -> blurGroup.addFilter(LevelFilter(context, R.raw.cross_blur, level))
            Blur.HORIZONTAL -> blurGroup.addFilter(HorizontalBlurFilter(context, level, falloff))
            Blur.VERTICAL -> blurGroup.addFilter(VerticalBlurFilter(context, level, falloff))
        }

        return blurGroup
    }

    open fun renderBlurredBackground(script: Script): Drawable {
        val blurGroup = buildBlurFilter(script)

        // Reads the inpainted image, so inpaintBackground must have returned true first or there
        // is no file to load.
        var bmp = ImageHelper.loadBitmap(context, inpaintFile())

        gpuImage.setFilter(blurGroup)
        val blurred = gpuImage.getBitmapWithFilterApplied(bmp)
        // The file gets the blurred image before the colour and the CGE adjustment below, which
        // backgroundLayer applies to it again.
        Thread {
            BitmapSaver.save(
                context, Bitmap.CompressFormat.JPEG,
                File(config.directory()), blurred, backgroundFile().name
            )
        }.start()
        // effect stays the same bitmap as blurred when the script has no usable colour pattern.
        var effect = blurred
        // Colour is applied after the blur.
        colorFilter(script.colorPattern, script.filterLevel)?.let {
            gpuImage.setFilter(it) // final effect
            effect = gpuImage.getBitmapWithFilterApplied(blurred)
        }
        if (script.bgFilter.isNotEmpty()) {
            // Strength follows filterLevel here, e.g. 60 becomes 0.6, unlike the fixed 100 in
            // backgroundLayer.
            val adjustedBitmap = applyAdjust(effect, script.bgFilter, script.filterLevel)
            return BitmapDrawable(context.resources, adjustedBitmap)
        } else {
            return BitmapDrawable(context.resources, effect)
        }

    }

    /** CGE: apply the [filterCfg] effects with strength [effectLevel]. */
    fun applyAdjust(bmp: Bitmap, filterCfg: String, effectLevel: Int): Bitmap {
        Log.d(tag, ": applyAdjust $filterCfg")
        // effectLevel 0..100 is mapped to 0..1 for CGE, e.g. 100 gives 1.0, and filterCfg is
        // passed on unchanged as CGE's multi-effect config string.
        return CGENativeLibrary.cgeFilterImage_MultipleEffects(
            bmp, filterCfg, ImageHelper.mapRange(effectLevel.toFloat(), 0f, 100f, 0f, 1f)
        )
    }

    /**
     * Builds the color filter from the [colorPattern] image.
     * [colorPattern] can be an absolute path or a filename relative to style/.
     */
    fun colorFilter(colorPattern: String, strength: Int): GPUImageFilter? {
        // An empty pattern means no colour step at all.
        if (colorPattern.isEmpty()) return null

        var mapFile = File(colorPattern)
        // A relative name is looked up inside styleDir, which is created if absent.
        if (!mapFile.isAbsolute) {
            mapFile = File(styleDir(), colorPattern)
        }
        // A missing map file gives null instead of a lookup filter without a texture.
        if (!mapFile.exists()) return null

        // Strength 75 becomes an intensity of 0.75 for the lookup filter.
        val alpha = ImageHelper.mapRange(strength.toFloat(), 0f, 100f, 0f, 1f)
        return GPUImageLookupFilter(alpha).also {
            it.setBitmap(ImageHelper.loadBitmap(context, mapFile))
        }
    }

    // ── OpenCV: inpainting + mask ────────────────────────────────

    /** File holding the inpainted background. */
    fun inpaintFile() = File(config.directory(), "inpatting.jpg")

    //xoá vật thể nền
    fun inpaintBackground(script: Script): Boolean {
        // The output name is fixed, and renderBlurredBackground reads the same file.
        val targetFile = inpaintFile()
        val img = Mat()

        val imgFile = File(config.directory(), config.imageName())
        val maskFile = File(config.directory(), config.maskName())

        // The photo and its mask must both exist and be non-empty; otherwise nothing is written
        // and the result is false.
        if (imgFile.exists() && imgFile.length() > 0 && maskFile.exists() && maskFile.length() > 0
        ) {
            ImageHelper.loadMat(context, imgFile, img)
            val mask = Mat()
            ImageHelper.loadMat(context, maskFile, mask)
            // Dilating with a 9×9 rectangle grows each masked area by four pixels on every side,
            // so pixels at the object's edge are filled as well.
            Imgproc.dilate(
                mask, mask,
                Imgproc.getStructuringElement(
                    Imgproc.MORPH_RECT, Size(9.0, 9.0)
                )
            )
            // Inpainting needs an 8-bit single-channel mask and a one- or three-channel image,
            // which is why both mats are converted.
            Imgproc.cvtColor(mask, mask, Imgproc.COLOR_RGB2GRAY)
            Imgproc.cvtColor(img, img, Imgproc.COLOR_RGBA2RGB)
            val inpainted = Mat(img.rows(), img.cols(), CvType.CV_8UC3)
            // Telea inpainting with radius 1 rebuilds every non-zero mask pixel from the pixels
            // around it.
            Photo.inpaint(img, mask, inpainted, 1.0, Photo.INPAINT_TELEA)
            // RGB_565 has no alpha channel, which the JPEG saved below can't hold anyway, and
            // matToBitmap accepts this config.
            val bitmap = Bitmap.createBitmap(mask.width(), mask.height(), Bitmap.Config.RGB_565)
            Utils.matToBitmap(inpainted, bitmap)
            // The mats hold native memory outside the Java heap, so they are released by hand once
            // the bitmap holds the result.
            img.release()
            mask.release()
            inpainted.release()
            // Saved on the calling thread, unlike the threaded saves in the two render methods.
            BitmapSaver.save(
                context,
                Bitmap.CompressFormat.JPEG,
                File(config.directory()), bitmap, targetFile.name
            )
            return true
        }
        return false
    }

    open fun renderMaskedForeground(script: Script): Drawable? {
        val sourceFile = imageFile()
        // If either the photo or the mask is missing or empty, the method returns null.
        var subjectBitmap = if (sourceFile.exists() && sourceFile.length() > 0) ImageHelper.loadBitmap(
            context,
            sourceFile
        ) else null

        val maskFile = File(config.directory(), config.maskName())
        var maskBitmap = if (maskFile.exists() && maskFile.length() > 0) ImageHelper.loadBitmap(
            context,
            maskFile
        ) else null
        if (subjectBitmap != null && maskBitmap != null) {
            val matMask = Mat()
            // The mask goes into a mat so OpenCV can soften it; matToBitmap below writes the
            // result back into the same bitmap.
            Utils.bitmapToMat(maskBitmap, matMask)

            val featherSmooth = script.featherSmooth
            if (featherSmooth > 0) {
                // Feather 0..100 maps to a kernel of 3..15, e.g. 50 gives 9 and 25 gives 6, which
                // the next line raises to 7. Eroding first shrinks the mask by about half a
                // kernel, and the blur of the same size then spreads the edge, so the soft fade
                // lies mostly inside the subject's outline.
                val f =
                    ImageHelper.mapRange(script.featherSmooth.toFloat(), 0f, 100f, 3f, 15f)
                        .toInt()
                // Odd kernel size
                val k = (if (f % 2 == 0) f + 1 else f).toDouble() //kich thuoc cua mat na
                // Erode the mask boundary
                Imgproc.erode(
                    matMask,
                    matMask,
                    Imgproc.getStructuringElement(
                        Imgproc.MORPH_RECT,
                        Size(k, k)
                    )
                )
                //mo mat na
                Imgproc.blur(matMask, matMask, Size(k, k))
            } else {
                // With no feathering, a 3×3 blur still softens the mask's hard edge.
                Imgproc.blur(matMask, matMask, Size(3.0, 3.0))
            }
            Utils.matToBitmap(matMask, maskBitmap)
            matMask.release()

            val filterGroup = GPUImageFilterGroup()
            // The mask bitmap is the filter input and subjectBitmap the extra texture, so the
            // masking shader combines the two in one GPU pass.
            val maskFilter = MaskingFilter(context, R.raw.masking)
            maskFilter.setBitmap(subjectBitmap)

            filterGroup.addFilter(maskFilter)

            gpuImage.setFilter(filterGroup)
            var bitmap = gpuImage.getBitmapWithFilterApplied(maskBitmap)
            // Both source bitmaps can be recycled because the GPU pass returned a new bitmap.
            maskBitmap.recycle()
            subjectBitmap?.recycle()

            // The save runs on its own thread while the same bitmap is also coloured and adjusted,
            // so it must not be recycled by callers. The saved subject file is left without the
            // colour, which subjectLayer applies to it again.
            Thread(
                BitmapSaver.createSaveTask(context, File(config.directory()), bitmap, subjectFile().name)
            ).start()
            // bitmap is reassigned to the coloured copy, while the save thread keeps the
            // uncoloured one.
            colorFilter(script.colorPattern, script.filterLevel)?.let {
                gpuImage.setFilter(it) // final effect
                bitmap = gpuImage.getBitmapWithFilterApplied(bitmap)
            }

            if (script.fgFilter.isNotEmpty()) {
                // Strength follows filterLevel, as in renderBlurredBackground.
                val adjustedBitmap = applyAdjust(
                    bitmap,
                    script.fgFilter,
                    script.filterLevel
                )
                return BitmapDrawable(context.resources, adjustedBitmap)
            } else {
                return BitmapDrawable(context.resources, bitmap)
            }
        } else {
            return null
        }
    }

    // ── Stickers ─────────────────────────────────────────────────
    private val PREFIX_BACKGROUND = "b"
    private val PREFIX_FOREGROUND = "f"
    /**
     * The result runs: blur entry, background stickers, subject entry, foreground stickers, then
     * noise and flare entries when the script names them.
     */
    fun buildLayers(stikerPath: String, script: Script): List<Layer> {
        val stickerDir = File(stikerPath)
        val layers = mutableListOf<Layer>()

        layers.add(
            Layer(DepperActivity.getBlurKey(), "", 16, 2, true)
        )

        val bgLayers = loadLayers(stickerDir, PREFIX_BACKGROUND)
        if (bgLayers.isNotEmpty()) {
            // Background amplitudes rise to 0, e.g. four stickers get -0.75, -0.5, -0.25 and 0.
            val step = 1f / bgLayers.size
            var amplitude = -1f
            bgLayers.forEach {
                amplitude += step
                it.parallaxAmplitude = amplitude
            }
            layers.addAll(bgLayers)
        }

        layers.add(
            Layer(DepperActivity.getSubjectKey(), "", 16, 2, true)
        )

        val subLayers = loadLayers(stickerDir, PREFIX_FOREGROUND)
        if (subLayers.isNotEmpty()) {
            // Foreground amplitudes rise from one step up to 1, e.g. two stickers get 0.5 and 1.0;
            // which file gets which value follows the order listFiles returns, which is not
            // guaranteed.
            val step = 1f / subLayers.size
            var amplitude = 0f
            subLayers.forEach {
                amplitude += step
                it.parallaxAmplitude = amplitude
            }
            layers.addAll(subLayers)
        }

        // These entries are added only when the script has a path, and their own path field is
        // left empty here.
        if (script.noisePath.isNotEmpty()) layers.add(Layer(DepperActivity.getNoiseKey(), ""))
        if (script.flarePath.isNotEmpty()) layers.add(Layer(DepperActivity.getFlareKey(), ""))

        return layers
    }

    private fun loadLayers(dir: File, prefix: String): List<Layer> {
        val result = mutableListOf<Layer>()
        // listFiles returns null when the path isn't a readable directory, and an empty list is
        // returned then.
        if (!dir.exists() || dir.listFiles() == null) return result
        for (file in dir.listFiles()!!) {
            // The prefix only has to match the start of the name, so "b" takes every file whose
            // name begins with b.
            if (file.nameWithoutExtension.startsWith(prefix)) {
                // Names that parseLayer can't read are skipped; the layer name is the sticker
                // prefix plus the full file name, extension included.
                ImageHelper.parseLayer(file.name)?.also {
                    it.name = DepperActivity.getStickerPrefix() + file.name
                    it.path = file.path
                    result.add(it)
                }
            }
        }
        return result
    }

    // ── Helper ───────────────────────────────────────────────────
    private fun blurScale(type: Int, level: Int): Float = when (type) {
        // Each type has its own maximum; any type not listed gets 0.
        Blur.DEF -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 2.2f)
        Blur.CIRCLE -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 1f)
        Blur.SQUARE -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 30f)
        Blur.RECT -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 30f)
        Blur.QUARD -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 30f)
        Blur.GLITCH_ZOOM -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 1f)
        Blur.CRT_TV -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 1f)
        Blur.CROSS -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 30f)
        Blur.HORIZONTAL -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 40f)
        Blur.VERTICAL -> ImageHelper.mapRange(level.toFloat(), 0f, 100f, 0f, 40f)
        else -> 0f
    }

    // ── ImageHelper: low-level bitmap/mat I/O ────────────────────
    companion object ImageHelper {
        /**
         * submit().get() blocks the calling thread until Glide has decoded the file, and with both
         * caches bypassed a file rewritten under the same name is always read fresh. trimEnd drops
         * trailing whitespace from the path first.
         */
        fun loadBitmap(context: Context, file: File): Bitmap =
            Glide.with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .load(File(file.path.trimEnd()))
                .submit()
                .get()

        /**
         * The same blocking, uncached load as loadBitmap, without trimming the path; bitmapToMat
         * then fills mat with 8-bit RGBA pixels.
         */
        fun loadMat(context: Context, file: File, mat: Mat) {
            val bitmap = Glide.with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .load(file)
                .submit()
                .get()
            Utils.bitmapToMat(bitmap, mat)
        }

        /**
         * Linear mapping, e.g. 50 from 0..100 onto 3..15 gives 3 + 12 × 0.5 = 9; values outside
         * the source range extrapolate rather than clamp.
         */
        fun mapRange(value: Float, srcL: Float, srcH: Float, tgtL: Float, tgtH: Float): Float =
            tgtL + (tgtH - tgtL) * ((value - srcL) / (srcH - srcL))

        /**
         * Underscore-separated fields after the first are read in order, with any extension
         * dropped. For example, "f_2_5_1.png" gives 2, 5 and true, and missing fields default to
         * 1, 0 and false. A non-numeric field makes toInt throw, so the result is null.
         */
        fun parseLayer(file: String): Layer? = try {
            // A name without a dot is split whole, and field 0, the prefix, is never read.
            file.substringBeforeLast('.').split("_").also { Log.d("TAG", ": $it") }.let {
                Layer(
                    "", "",
                    if (it.size > 1) it[1].toInt() else 1,
                    if (it.size > 2) it[2].toInt() else 0,
                    if (it.size > 3) it[3] == "1" else false
                )
            }
        } catch (_: Exception) {
            null
        }

    }
}
