/*
 * Covers the four tabs of the material screen, sticker, colour, flare and noise, against a storage
 * tree built in a temporary folder. storage() gives each kind one good item and one missing its
 * file, then points storage.root at the tree; tearDown clears the property and resets Glide. Tests
 * open the activity with an arg_type extra and wait for the tab's two rows through list(). They
 * then check which tab opens, the thumbnails, the names, and the download and error marks on each
 * row.
 */
package judi.com.kottlinbase.ui.material

import android.content.*
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.view.*
import android.widget.*
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import java.io.File
import java.util.zip.*
import judi.com.kottlinbase.idleUntil
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MaterialActivityTest {
    // The rule gives each test a fresh folder and deletes it afterwards.
    @get:Rule
    val tmp = TemporaryFolder()
    // Set in storage() before every test, so it is ready when a test first uses it.
    private lateinit var root: File

    // The effects' storage folders: in each a good item, then one missing its file
    private val sticker = "app-bucket.example/depper/sticker"
    private val color = "bucket.example/depper/color"
    private val flare = "storage.example/depper/flare"
    private val noise = "app-bucket.example/depper/noise"

    @Before
    fun storage() {
        root = tmp.newFolder("storage")
        // Every listed path gets an 8 by 8 all-green PNG, so a loaded thumbnail is recognised by
        // its centre pixel.
        for (f in listOf("$sticker/ProA/thumb.jpg", "$sticker/Zoo/thumb.jpg", "$color/amber/banner.jpg", "$color/blue/banner.jpg",
                "$flare/f1.png", "$flare/f2.png", "$noise/n1.png", "$noise/n2.png")) File(root, f).apply {
            // The parent folders are made first because the tree starts out empty.
            parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Only ProA and amber get a zip, holding one item.png entry of a single byte. Zoo and blue
        // get none, so their downloads fail.
        for (f in listOf("$sticker/ProA/files.zip", "$color/amber/lut.zip")) ZipOutputStream(File(root, f).outputStream()).use {
            it.putNextEntry(ZipEntry("item.png"))
            it.write(1)
        }
        System.setProperty("storage.root", root.path)
    }

    @After
    fun tearDown() {
        System.clearProperty("storage.root")
        Glide.tearDown()
    }

    // The extra is passed only when a type is given, so null tests the default tab.
    private fun open(type: String?) = Robolectric.buildActivity(MaterialActivity::class.java,
            Intent().apply { if (type != null) putExtra("arg_type", type) }).setup().get()

    private fun fragment(a: MaterialActivity) = a.supportFragmentManager.findFragmentById(R.id.frm)!!

    // the open tab's list, once its two rows are laid out
    private fun list(a: MaterialActivity): RecyclerView {
        var rv: RecyclerView? = null
        // The RecyclerView is looked up again on every poll, because the tab's view may not exist
        // yet or may have been replaced.
        assertTrue(idleUntil { rv = fragment(a).view?.findViewById(R.id.recyclerView); rv?.childCount == 2 })
        return rv!!
    }

    // Looks the cell up by adapter position, so it is the cell bound to item i whatever the child
    // order.
    private fun RecyclerView.cell(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.icon() = findViewById<ImageView>(R.id.imgIconDownload)

    private fun MaterialActivity.tint(id: Int) = findViewById<ImageButton>(id).colorFilter

    @Test
    fun typePicksTabAndHeaderSwitchesIt() {
        // The selected tab's button is tinted white; another colour, checked below for noise,
        // marks an unselected tab.
        val white = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        val tabs = mapOf(R.id.btnColor to ColorMaterialFragment::class, R.id.btnFlare to FlareMaterialFragment::class,
                R.id.btnNoise to NoiseMaterialFragment::class, R.id.btnSticker to StickerFragment::class)
        // GIF and a missing type both open the sticker tab.
        for ((type, id) in listOf("COLOR" to R.id.btnColor, "FLARE" to R.id.btnFlare, "NOISE" to R.id.btnNoise,
                "STICKER" to R.id.btnSticker, "GIF" to R.id.btnSticker, null to R.id.btnSticker)) {
            val a = open(type)
            // The type is the assertion message, so a failing case names itself.
            assertEquals(type, tabs[id], fragment(a)::class)
            assertEquals(white, a.tint(id))
        }
        val a = open("NOISE")
        a.findViewById<View>(R.id.btnColor).performClick()
        assertTrue(idleUntil { fragment(a) is ColorMaterialFragment })
        list(a)
        assertEquals(white, a.tint(R.id.btnColor))
        assertEquals(PorterDuffColorFilter(Color.parseColor("#204775"), PorterDuff.Mode.SRC_ATOP), a.tint(R.id.btnNoise))
        val shown = fragment(a) // a second tap keeps it
        a.findViewById<View>(R.id.btnColor).performClick()
        // Idles on a never-true condition so any transaction from the second tap has run.
        idleUntil(1) { false }
        // The same instance: tapping the open tab replaces nothing.
        assertSame(shown, fragment(a))
        list(a)
    }

    @Test
    fun listsStoredItemsWithThumbnails() {
        // Flare and noise rows have no name view, so null is expected at both positions.
        for ((type, names) in listOf("STICKER" to listOf("ProA", "Zoo"), "COLOR" to listOf("amber", "blue"), "FLARE" to null, "NOISE" to null)) {
            val rv = list(open(type))
            for (i in 0..1) {
                // A bound thumbnail is the green image, read at its centre pixel.
                assertTrue(type, idleUntil(10) { (rv.cell(i).findViewById<ImageView>(R.id.imgThumb).drawable as? BitmapDrawable)?.bitmap?.getPixel(4, 4) == Color.GREEN })
                val name = rv.cell(i).findViewById<TextView?>(R.id.tvName)
                assertEquals(names?.get(i), name?.text?.toString())
                // Only the first sticker row carries the pro dot as its start drawable.
                if (type == "STICKER") assertEquals(i == 0, name!!.compoundDrawablesRelative[0] != null) // the pro dot
            }
        }
        // the sticker listing arrives while the tab, still added, has no view; the view made again lists
        val a = open("COLOR")
        a.findViewById<View>(R.id.btnSticker).performClick()
        a.supportFragmentManager.executePendingTransactions()
        val tab = fragment(a)
        // Capping the tab at CREATED destroys its view while it stays added. Resuming it makes a
        // new view, which must list the items again.
        a.supportFragmentManager.beginTransaction().setMaxLifecycle(tab, Lifecycle.State.CREATED).commitNow()
        idleUntil(2) { false }
        a.supportFragmentManager.beginTransaction().setMaxLifecycle(tab, Lifecycle.State.RESUMED).commitNow()
        list(a)
    }

    @Test
    fun tapDownloadsAndMarksItems() {
        // Sticker and colour items are unpacked from their zip into the local folder, named stiker
        // for stickers. Flare and noise items land as the image file itself.
        for ((type, local, gone) in listOf(Triple("STICKER", "stiker/ProA/item.png", null), Triple("COLOR", "color/amber/item.png", null),
                Triple("FLARE", "flare/f1.png", "$flare/f2.png"), Triple("NOISE", "noise/n1.png", "$noise/n2.png"))) {
            val a = open(type)
            val rv = list(a)
            // Deleting the second flare or noise image after listing makes its download fail. The
            // second sticker and colour items already lack a zip.
            if (gone != null) File(root, gone).delete()
            rv.cell(0).performClick()
            // A forced measure and layout rebinds the cell, so the progress view shows while the
            // download is still running.
            rv.measure(rv.width or View.MeasureSpec.EXACTLY, rv.height or View.MeasureSpec.EXACTLY)
            rv.layout(rv.left, rv.top, rv.right, rv.bottom) // as the next frame
            assertEquals(type, View.VISIBLE, rv.cell(0).findViewById<View>(R.id.progress).visibility)
            // Done: the download icon is hidden and the file is in place.
            assertTrue(type, idleUntil { rv.cell(0).icon().visibility == View.INVISIBLE })
            assertTrue(type, File(a.filesDir, local).isFile)
            rv.cell(1).performClick()
            // A failed download marks its row with the error icon.
            assertTrue(type, idleUntil { shadowOf(rv.cell(1).icon().drawable).createdFromResId == R.drawable.ic_err })
            rv.cell(0).performClick()
            // Tapping an item that is already downloaded only shows a toast saying so.
            assertEquals(type, a.getString(R.string.msg_downloaded), ShadowToast.getTextOfLatestToast())
        }
        ShadowToast.reset()
        // The toast is reset first so an older toast cannot match. An empty root lists no flares
        // and shows the unknown-error toast.
        System.setProperty("storage.root", tmp.newFolder("empty").path)
        val a = open("FLARE")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(a.getString(R.string.msg_unknow_error), ShadowToast.getTextOfLatestToast())
    }
}
