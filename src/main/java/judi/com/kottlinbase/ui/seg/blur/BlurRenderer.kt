package judi.com.kottlinbase.ui.seg.blur

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.common.util.BitmapSaver
import app.common.util.RenderConfig
import com.judi.deppereditor.R
import java.io.File
import judi.com.kottlinbase.model.Script
import judi.com.kottlinbase.ui.depper.FilterRenderer
import judi.com.kottlinbase.ui.blur.MaskingFilter
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class BlurRenderer(context: Context, cfg: RenderConfig) :
    FilterRenderer(context, cfg) {

    override fun renderBlurredBackground(script: Script): Drawable {
        val sourceBmp = ImageHelper.loadBitmap(context, imageFile())

        // The background save runs on its own thread, so the drawable returns without waiting for
        // the write. The saved file holds the image without the colour and the bgFilter adjust,
        // which backgroundLayer applies to it again.
        Thread {
            BitmapSaver.save(
                context, Bitmap.CompressFormat.JPEG,
                File(config.dirPath()),
                sourceBmp, backgroundFile().name
            )
        }.start()
        var resultBmp = sourceBmp
        val color = colorFilter(script.colorPattern, script.filterLevel)
        if (color != null) {
            gpuImage.setFilter(color)
            resultBmp = gpuImage.getBitmapWithFilterApplied(resultBmp)
        }


        return if (script.bgFilter.isNotEmpty()) {
            val adjust = applyAdjust(resultBmp, script.bgFilter, script.filterLevel)
            BitmapDrawable(context.resources,adjust)
        } else {
            BitmapDrawable(context.resources,resultBmp)
        }


    }

    override fun renderMaskedForeground(script: Script): Drawable? {
        // If either the inpaint file or the mask file is missing or empty, there is no foreground
        // and null is returned.
        var resultBmp = if (inpaintFile().exists() && inpaintFile().length() > 0) ImageHelper.loadBitmap(context, inpaintFile()) else null
        val maskBmp = if (File(config.dirPath(), config.fileName()).exists() && File(config.dirPath(), config.fileName()).length() > 0) ImageHelper.loadBitmap(context, File(config.dirPath(), config.fileName())) else null
        if (resultBmp == null || maskBmp == null) return null
        // Feather the mask edges: shrink the mask, then soften it with a box blur
        val maskMat = Mat()
        Utils.bitmapToMat(maskBmp, maskMat)
        if (script.featherSmooth > 0) {
            // The kernel is forced odd so it has a centre pixel. For example, a computed size of 8
            // becomes 9.
            var ksize = mapRange(script.featherSmooth.toFloat(), 0F, 100F, 3F, 15F).toInt()
            if (ksize % 2 == 0) ksize += 1
            // Eroding before blurring pulls the softened edge inside the subject instead of
            // letting it spread past the mask.
            Imgproc.erode(
                maskMat,
                maskMat,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(ksize.toDouble(), ksize.toDouble()))
            )
            Imgproc.blur(maskMat, maskMat, Size(ksize.toDouble(), ksize.toDouble()))
        } else {
            // A zero feather still gets a 3x3 blur, so the edge is never fully hard.
            Imgproc.blur(maskMat, maskMat, Size(3.0, 3.0))
        }
        // The feathered mask is written back into maskBmp, which becomes the input of the masking
        // pass below.
        Utils.matToBitmap(maskMat, maskBmp)
        maskMat.release()
        // gpuImage is shared, so each setFilter replaces the previous filter. The order is blur,
        // then masking with the blurred bitmap bound as the second image, then colour.
        val blur = buildBlurFilter(script)
        gpuImage.setFilter(blur)
        val blured = gpuImage.getBitmapWithFilterApplied(resultBmp)
        gpuImage.setFilter(MaskingFilter(context, R.raw.masking_outside).apply { setBitmap(blured) })
        val maskedBmp = gpuImage.getBitmapWithFilterApplied(maskBmp)
        // Like the background, this file is saved before the colour and the fgFilter adjust.
        Thread { BitmapSaver.saveToFile(context, File(config.dirPath()), maskedBmp, subjectFile().name) }.start()
        var coloredBmp = maskedBmp
        val color = colorFilter(script.colorPattern, script.filterLevel)
        if (color != null) {
            gpuImage.setFilter(color)
            coloredBmp = gpuImage.getBitmapWithFilterApplied(maskedBmp)
        }
        return if (script.fgFilter.isNotEmpty()) {
            val adjust = applyAdjust(coloredBmp, script.fgFilter, script.filterLevel)
            BitmapDrawable(context.resources,adjust)
        } else {
            BitmapDrawable(context.resources,coloredBmp)
        }
    }

}
