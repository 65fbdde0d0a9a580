/*
 * Walks the files of a fixed input folder one at a time and shows each as a screen-blended sticker
 * over a fixed background image. onDustClick copies the current file to an output folder, under a
 * name built from the checkbox and radio choices, and moves on to the next. Loading and copying go
 * through runTask. createLutThumb renders thumbnails of one image through each lookup-table file
 * in a folder.
 */
package judi.com.kottlinbase.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import app.common.util.BitmapSaver
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import com.xiaopo.flying.sticker.StickerView
import com.xiaopo.flying.sticker.BitmapSticker
import com.xiaopo.flying.sticker.DrawableSticker
import com.xiaopo.flying.sticker.OnStickerOperationListener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import judi.com.kottlinbase.Callback
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter

class TextureActivity : BaseActivity<Presenter<*>>() {

    /**
     * The first checked radio in the order 1, 2, 3 wins; the result is 0 when none is checked.
     */
    private fun getRadioMode(): Int {
        if (findViewById<RadioButton>(R.id.rbMode1).isChecked) return 1
        if (findViewById<RadioButton>(R.id.rbMode2).isChecked) return 2
        if (findViewById<RadioButton>(R.id.rbMode3).isChecked) return 3
        return 0
    }

    // The last checked box decides the value
    private fun getCheckBoxFlags(): Int {
        // For example, nothing checked gives 1, cb6 alone gives 6, and cb6 with cb20 gives 20.
        var res = if (findViewById<CheckBox>(R.id.cb6).isChecked) 0b000_00110 else 0b000_00001
        if (findViewById<CheckBox>(R.id.cb10).isChecked) res = 0b000_01010
        if (findViewById<CheckBox>(R.id.cb20).isChecked) res = 0b000_10100
        if (findViewById<CheckBox>(R.id.cb24).isChecked) res = 0b000_11000
        return res
    }

    /**
     * Position of the shown texture in files; onDustClick advances it after each copy.
     */
    private var index = 0
    private var gpuImage: GPUImage? = null
    private val textureName = "dust"
    private var inputDir = File("/sdcard/DCIM/texture/$textureName")
    private var outputDir = File("/sdcard/DCIM/texture/${textureName}_final")
    /**
     * Filled once in initView, in listFiles order, which java.io does not define.
     */
    private var files = mutableListOf<File>()
    private fun showTexture(file: File) {
        // The counter is zero-based, so the first file shows as 0/N.
        findViewById<TextView>(R.id.tvInfo).text = "$index/${files.size} -- ${file.name}"
        // Clearing the boxes resets the flags to 1 for each new texture.
        findViewById<CheckBox>(R.id.cb6).isChecked = false
        findViewById<CheckBox>(R.id.cb10).isChecked = false
        findViewById<CheckBox>(R.id.cb20).isChecked = false
        findViewById<CheckBox>(R.id.cb24).isChecked = false
        runTask(object : Callback<Any> {
            override fun execute(): Bitmap {
                // Glide's blocking get runs on the io thread of runTask.
                return Glide.with(this@TextureActivity).asBitmap().load(file).submit().get()
            }

            override fun onComplete(result: Any) {
                // Tagged "texture" so onReady can place the background sticker below it.
                val sticker = BitmapSticker(
                    BitmapDrawable(resources, result as Bitmap), PorterDuff.Mode.SCREEN, 1, 0, "texture"
                )
                findViewById<StickerView>(R.id.stickerView).addSticker(sticker)
            }
        })
    }

    override fun createPresenter(): Presenter<*>? = null

    override val layoutId: Int
        get() = R.layout.activity_texture

    private fun copyFile(from: File, to: File) {
        FileInputStream(from).use { input: InputStream ->
            FileOutputStream(to).use { output: OutputStream ->
                val buf = ByteArray(1024)
                var bytesRead: Int
                // Copies in 1 KB chunks until read returns -1 at end of stream; use closes both
                // streams even on failure.
                while (input.read(buf).also { bytesRead = it } > 0) {
                    output.write(buf, 0, bytesRead)
                }
            }
        }
    }
fun createLutThumb(view: View) {
    showProgress()
    runTask(object : Callback<Any> {
        override fun execute(): Any {
            val dirName = "Kreator"
            val dir = File("/sdcard/DCIM/detector/lut/$dirName")
            val thumbDir = File("/sdcard/DCIM/detector/lut/${dirName}_thumb")
            thumbDir.mkdirs()
            val bitmapOri = BitmapFactory.decodeFile("/sdcard/DCIM/detector/square_img.jpg")
            dir.listFiles()!!.forEach {
                gpuImage!!.setFilter(GPUImageLookupFilter().apply { setBitmap(BitmapFactory.decodeFile(it.path)) })
                BitmapSaver.saveBitmap(Bitmap.CompressFormat.JPEG, thumbDir, gpuImage!!.getBitmapWithFilterApplied(bitmapOri), "thumb_${it.name}")
            }
            return ""
        }

        override fun onComplete(result: Any) {
            hideProgress()
        }
    })
}

    override fun initView() {
        gpuImage = GPUImage(this)
        // Throws if the input folder is missing, and showTexture below needs at least one file.
        files.addAll(inputDir.listFiles()!!)
        if (!outputDir.exists()) outputDir.mkdirs()
        findViewById<StickerView>(R.id.stickerView).setOnStickerOperationListener(object : OnStickerOperationListener {
            // Inserts a fixed background image under the sticker tagged "texture".
            override fun onReady() {
                val bmp = BitmapFactory.decodeFile("/sdcard/DCIM/texture/sample-texture-unsplash (1).jpg")
                findViewById<StickerView>(R.id.stickerView).addStickerBelow(
                    DrawableSticker(
                        BitmapDrawable(resources, bmp),
                        1, 3, "bg"
                    ), "texture"
                )
            }
        })
        showTexture(files[index])
    }

    /**
     * Copies the current texture, then shows the next one, and disables the button after the last.
     */
    fun onDustClick(view: View) {
        showProgress()
        runTask(object : Callback<Any> {
            override fun execute(): Any {
                val file = files[index]
                // For example, cb10 checked, rbMode3 checked and file a.png give x_10_3_0_a.png.
                val fileName = "x_${getCheckBoxFlags()}_${getRadioMode()}_0_${file.name}"
                copyFile(file, File(outputDir, fileName))
                return ""
            }

            override fun onComplete(result: Any) {
                hideProgress()
                index++
                if (index < files.size) showTexture(files[index])
                else findViewById<Button>(R.id.btnDust).isEnabled = false
            }
        })
    }
}
