package judi.com.kottlinbase.ui.material

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import judi.com.kottlinbase.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MaterialActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var root: File

    // Folders of the effect fragments' storage URLs: a good item first, then one missing its file.
    private val sticker = "app-bucket.example/depper/sticker"
    private val color = "bucket.example/depper/color"
    private val flare = "storage.example/depper/flare"
    private val noise = "app-bucket.example/depper/noise"

    @Before
    fun storage() {
        root = tmp.newFolder("storage")
        for (f in listOf("$sticker/ProA/thumb.jpg", "$sticker/Zoo/thumb.jpg", "$color/amber/banner.jpg", "$color/blue/banner.jpg",
                "$flare/f1.png", "$flare/f2.png", "$noise/n1.png", "$noise/n2.png")) image(f)
        zip("$sticker/ProA/files.zip")
        zip("$color/amber/lut.zip")
        File(root, "$sticker/list.json").writeText("{}") // a file beside the sticker folders
        File(root, "$flare/old").mkdirs() // a folder beside the flare files
        System.setProperty("storage.root", root.path)
    }

    @After
    fun tearDown() {
        System.clearProperty("storage.root")
        Glide.tearDown()
    }

    private fun image(path: String) = File(root, path).apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun zip(path: String) = ZipOutputStream(File(root, path).outputStream()).use {
        it.putNextEntry(ZipEntry("item.png"))
        it.write(byteArrayOf(1, 2, 3))
        it.closeEntry()
    }

    private fun open(type: String?) = Robolectric.buildActivity(MaterialActivity::class.java,
            Intent().apply { if (type != null) putExtra("arg_type", type) }).setup().get()

    private fun fragment(a: MaterialActivity) = a.supportFragmentManager.findFragmentById(R.id.frm)!!

    // The tab's list once its two rows are laid out.
    private fun list(a: MaterialActivity): RecyclerView {
        var rv: RecyclerView? = null
        assertTrue(idleUntil { rv = fragment(a).view?.findViewById(R.id.recyclerView); rv?.childCount == 2 })
        return rv!!
    }

    private fun cell(rv: RecyclerView, i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView

    private fun icon(cell: View) = cell.findViewById<ImageView>(R.id.imgIconDownload)

    private fun tint(a: MaterialActivity, id: Int) = a.findViewById<ImageButton>(id).colorFilter

    @Test
    fun typePicksTabAndHeaderSwitchesIt() {
        val white = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        val dark = PorterDuffColorFilter(Color.parseColor("#204775"), PorterDuff.Mode.SRC_ATOP)
        for ((type, tab, id) in listOf(Triple("COLOR", ColorMaterialFragment::class, R.id.btnColor),
                Triple("FLARE", FlareMaterialFragment::class, R.id.btnFlare),
                Triple("NOISE", NoiseMaterialFragment::class, R.id.btnNoise),
                Triple("STICKER", StickerFragment::class, R.id.btnSticker),
                Triple("GIF", StickerFragment::class, R.id.btnSticker), Triple(null, StickerFragment::class, R.id.btnSticker))) {
            val a = open(type)
            assertEquals(type, tab, fragment(a)::class)
            assertEquals(white, tint(a, id))
        }
        val a = open("NOISE")
        list(a)
        a.findViewById<View>(R.id.btnColor).performClick()
        assertTrue(idleUntil { fragment(a) is ColorMaterialFragment })
        list(a)
        assertEquals(white, tint(a, R.id.btnColor))
        assertEquals(dark, tint(a, R.id.btnNoise))
        // tapping the open tab keeps its fragment and list
        val shown = fragment(a)
        a.findViewById<View>(R.id.btnColor).performClick()
        idleUntil(1) { false }
        assertSame(shown, fragment(a))
        assertEquals(2, list(a).adapter!!.itemCount)
    }

    @Test
    fun listsOneCellPerStoredItemWithItsThumbnail() {
        for ((type, names) in listOf("STICKER" to listOf("ProA", "Zoo"), "COLOR" to listOf("amber", "blue"),
                "FLARE" to null, "NOISE" to null)) {
            val rv = list(open(type))
            assertEquals(type, 2, rv.adapter!!.itemCount)
            for (i in 0..1) {
                val thumb = cell(rv, i).findViewById<ImageView>(R.id.imgThumb)
                assertTrue(type, idleUntil(10) { (thumb.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) == Color.GREEN } == true })
                if (names != null) assertEquals(names[i], cell(rv, i).findViewById<TextView>(R.id.tvName).text.toString())
            }
            if (type == "STICKER") {
                assertNotNull(cell(rv, 0).findViewById<TextView>(R.id.tvName).compoundDrawablesRelative[0])
                assertNull(cell(rv, 1).findViewById<TextView>(R.id.tvName).compoundDrawablesRelative[0])
            }
        }
    }

    @Test
    fun tapDownloadsMissingItemsAndMarksThem() {
        for ((type, local, gone) in listOf(Triple("STICKER", "stiker/ProA/item.png", null), Triple("COLOR", "color/amber/item.png", null),
                Triple("FLARE", "flare/f1.png", "$flare/f2.png"), Triple("NOISE", "noise/n1.png", "$noise/n2.png"))) {
            val a = open(type)
            val rv = list(a)
            if (gone != null) File(root, gone).delete() // listed, then its file is missing
            cell(rv, 0).performClick()
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rv.height, View.MeasureSpec.EXACTLY))
            rv.layout(rv.left, rv.top, rv.right, rv.bottom)
            assertEquals(type, View.VISIBLE, cell(rv, 0).findViewById<View>(R.id.progress).visibility)
            assertTrue(type, idleUntil { icon(cell(rv, 0)).visibility == View.INVISIBLE })
            assertEquals(View.INVISIBLE, cell(rv, 0).findViewById<View>(R.id.progress).visibility)
            assertTrue(type, File(a.filesDir, local).isFile)
            cell(rv, 1).performClick()
            assertTrue(type, idleUntil { shadowOf(icon(cell(rv, 1)).drawable).createdFromResId == R.drawable.ic_err })
            assertEquals(View.VISIBLE, icon(cell(rv, 1)).visibility)
            cell(rv, 0).performClick()
            assertEquals(type, a.getString(R.string.msg_downloaded), ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
        System.setProperty("storage.root", tmp.newFolder("empty").path)
        val a = open("FLARE")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(a.getString(R.string.msg_unknow_error), ShadowToast.getTextOfLatestToast())
    }
}
