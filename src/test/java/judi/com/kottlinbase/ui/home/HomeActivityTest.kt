/*
 * Exercises the home screen under Robolectric: its media grid, its cached pack previews, the
 * create flow through the image picker into an editor, the storage permission round trip and the
 * remaining buttons. Each step builds a fresh HomeActivity with home(), reads the activities it
 * starts from the shadow's queue through next(), and answers dialogs through the latest
 * ShadowDialog. A started intent stays queued until it is read, so the helpers drain starts in
 * order. tearDown clears storage.root and Glide so one test's storage root and image loads never
 * reach the next.
 */
package judi.com.kottlinbase.ui.home

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import java.io.File
import judi.com.kottlinbase.allViews
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.insertMedia
import judi.com.kottlinbase.ui.base.GuideDialog
import judi.com.kottlinbase.ui.depper.DepperActivity
import judi.com.kottlinbase.ui.depper.ResultDetailActivity
import judi.com.kottlinbase.ui.material.MaterialActivity
import judi.com.kottlinbase.ui.other.OtherAppActivity
import judi.com.kottlinbase.ui.picker.ImagePickerActivity
import judi.com.kottlinbase.ui.rate.RateActivity
import judi.com.kottlinbase.ui.seg.blur.BlurActivity
import judi.com.kottlinbase.writeSubjectPhoto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * Permissions are granted on this application's shadow, and cache files are checked in its
     * files and cache dirs.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both storage permissions, in the order the permission answer below reports its results.
     */
    private val storage = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    @After
    fun tearDown() {
        System.clearProperty("storage.root")
        Glide.tearDown()
    }

    /**
     * Takes the activity through create, start and resume, so its views exist and its first loads
     * have begun.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Pops one entry from the shadow's queue of started activities, or returns null when none is
     * left. Each call consumes the entry it returns.
     */
    private fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Clicks a view in the most recently shown dialog. This is how the create chooser and the
     * guides are answered.
     */
    private fun tapInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /**
     * What follows the card tap depends on the permissions granted and on whether a guide is
     * shown.
     */
    private fun create(home: HomeActivity, card: Int) {
        home.findViewById<View>(R.id.btnCreate).performClick()
        tapInDialog(card)
    }

    /** Answers the picker Home started, as ImagePickerActivity does. */
    private fun pickerAnswers(home: HomeActivity, result: Int, uri: String?) {
        // The picker is started for a result. Its request is taken from the result queue so that
        // its intent can be answered below.
        val request = shadowOf(home).nextStartedActivityForResult.intent
        next(home) // the same start, as listed among all starts
        assertEquals(ImagePickerActivity::class.java.name, request.component!!.className)
        // A null uri sends no data intent, as a cancelled picker does.
        shadowOf(home).receiveResult(request, result, uri?.let { Intent().putExtra("arg_uri_content", it) })
    }

    @Test
    fun gridShowsSavedMediaOnlyWithPermission() {
        val photo = insertMedia("DCIM/Deeper", "image/jpeg").toString()
        val video = insertMedia("DCIM/Deeper", "video/mp4").toString()
        val other = insertMedia("DCIM/Camera", "image/jpeg").lastPathSegment
        val denied = home()
        // Idling on a condition that never holds just spends the whole allowance, so any load has
        // had time to run before the empty grid is checked.
        idleUntil(3) { false }
        assertEquals(0, denied.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        val home = home()
        val grid = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until every adapter item has a laid-out cell, so that each one can be clicked
        // below.
        assertTrue(idleUntil(10) { grid.childCount > 0 && grid.childCount == grid.adapter!!.itemCount })
        // Each cell click opens the result screen. The map's key is the uri that screen receives,
        // and its value is whether the cell's video badge shows.
        val shown = (0 until grid.childCount).map { grid.getChildAt(it) }.associate { cell ->
            cell.performClick()
            val open = next(home)!!
            assertEquals(ResultDetailActivity::class.java.name, open.component!!.className)
            open.getStringExtra("arg_uri") to (cell.findViewById<View>(R.id.imgVideo).visibility == View.VISIBLE)
        }
        // (Robolectric's media provider gives all rows to both queries.)
        assertEquals(false, shown[photo])
        assertEquals(true, shown[video])
        // The DCIM/Camera row is compared only by its last path segment.
        assertTrue(shown.keys.none { Uri.parse(it).lastPathSegment == other })
    }

    @Test
    fun refreshesCachesAndShowsUpToFivePacks() {
        // Thumbnail slots in order. The visibility lists below map onto them one to one.
        val thumbs = listOf(R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5)
        // The bundled list holds three packs.
        val first = home()
        val shown = { thumbs.map { first.findViewById<View>(it).visibility == View.VISIBLE } }
        // With three bundled packs, slots one to three show and slots four and five stay hidden.
        assertTrue(idleUntil(10) { shown() == listOf(true, true, true, false, false) })

        val root = File(app.cacheDir, "storage")
        // Writes seven sticker packs and one item each of colour, noise and flare under a local
        // root. storage.root then points the app's storage reads at that root.
        for (i in 1..7) writeSubjectPhoto(File(root, "app-bucket.example/depper/sticker/pack$i/thumb.jpg"))
        for (path in listOf("bucket.example/depper/color/warm/thumb.jpg", "app-bucket.example/depper/noise/grain.png", "storage.example/depper/flare/sun.png"))
            writeSubjectPhoto(File(root, path))
        System.setProperty("storage.root", root.path)
        home()
        // Each cache file must come to contain the last or only item written for its kind; pack7
        // is the last of the seven sticker packs.
        val caches = mapOf("stiker" to "pack7", "colors" to "warm", "noise" to "grain", "flare" to "sun")
        // A missing file reads as empty text, so a check made too early fails and is polled again
        // instead of throwing.
        assertTrue(idleUntil(10) { caches.all { (name, text) -> text in File(app.filesDir, "data/$name.json").run { if (exists()) readText() else "" } } })

        // A third launch reads the refreshed caches. With seven packs and five slots, all five
        // must be shown with a loaded image.
        val third = home()
        assertTrue(idleUntil(20) { thumbs.map { third.findViewById<ImageView>(it) }.all { it.isShown && it.drawable != null } })
    }

    @Test
    fun createPicksPhotoThenOpensChosenEditor() {
        // Storage is granted up front, so create goes to the guide or the picker without asking
        // for permission.
        shadowOf(app).grantPermissions(*storage)
        val photo = "content://media/external/images/media/7"
        val home = home()
        // The first time, the pick-photo guide's button opens the picker.
        for ((type, card, editor) in listOf(Triple(1, R.id.btn3DPhoto, DepperActivity::class), Triple(2, R.id.btnBlurPhoto, BlurActivity::class))) {
            // Type 1 goes with the 3D photo editor and type 2 with the blur editor. The picked uri
            // and the type must reach the editor as extras.
            create(home, card)
            // The guide is answered only in the first pass; the blur pass reaches the picker
            // without it.
            if (type == 1) tapInDialog(R.id.closeButton)
            pickerAnswers(home, Activity.RESULT_OK, photo)
            val open = next(home)!!
            assertEquals(editor.java.name, open.component!!.className)
            assertEquals(photo, open.getStringExtra("arg_uri_content"))
            assertEquals(type, open.getIntExtra("arg_creator_type", 0))
        }
        create(home, R.id.btn3DPhoto)
        pickerAnswers(home, Activity.RESULT_CANCELED, null)
        // A cancelled pick starts no editor.
        assertNull(next(home))
    }

    @Test
    fun storagePermissionRequestAndAnswers() {
        val home = home()
        // Sets, for both storage permissions, whether the rationale should show. This decides how
        // a denial is treated below.
        val rationale = { show: Boolean -> storage.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, show) } }
        // Reads the next start and checks that it is the system's permission request.
        val asked = { next(home)!!.also { assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", it.action) } }
        // The system's answer to a request.
        val answer = { request: Intent, result: Int ->
            shadowOf(home).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result, result)))
        }
        // Without storage permission, create starts the permission request instead of the picker.
        create(home, R.id.btn3DPhoto)
        val request = asked()
        // Denied once: nothing until the user tries again; then the request after the rationale.
        rationale(true)
        // While the rationale may still be shown, a denial shows no toast and starts nothing.
        answer(request, PackageManager.PERMISSION_DENIED)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(next(home))
        create(home, R.id.btnBlurPhoto)
        // Denied for good: a toast and the app's settings.
        rationale(false)
        // With the rationale off, the denial gets a toast and opens the app's own page in system
        // settings.
        answer(asked(), PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.msg_goto_permission), ShadowToast.getTextOfLatestToast())
        val settings = next(home)!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data uri has the form package:<name>, so its scheme-specific part is the package
        // name.
        assertEquals(app.packageName, settings.data!!.schemeSpecificPart)
        // Granted: the picker's guide.
        create(home, R.id.btn3DPhoto)
        answer(asked(), PackageManager.PERMISSION_GRANTED)
        // A grant leads to the guide dialog rather than straight to the picker.
        assertTrue(ShadowDialog.getLatestDialog() is GuideDialog)
    }

    @Test
    fun otherButtonsOpenTheirScreens() {
        val home = home()
        // Clicks a button and returns what it started, or null when it started nothing.
        val click = { id: Int -> home.findViewById<View>(id).performClick().let { next(home) } }
        for ((id, screen) in mapOf(R.id.btnMaterial to MaterialActivity::class, R.id.btnApps to OtherAppActivity::class, R.id.btnRate to RateActivity::class))
            // Material, other apps and rate each open their own activity.
            assertEquals(screen.java.name, click(id)!!.component!!.className)
        val policy = click(R.id.btnPolicy)!!
        // Policy opens a web page through ACTION_VIEW with an https uri.
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals("https", policy.data!!.scheme)
        // Question: the guide, whose button starts the storage permission check.
        click(R.id.btnQuestion)
        tapInDialog(R.id.closeButton)
        // The guide's button starts the storage permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(home)!!.action)
        // No browser: a snackbar instead.
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes a start fail when no activity matches, so the policy link
        // finds no browser and starts nothing.
        assertNull(click(R.id.btnPolicy))
        // The fallback snackbar is found by its text anywhere under the decor view.
        assertTrue(idleUntil(3) { home.window.decorView.allViews().any { it is TextView && it.text == "Ops!" } })
    }
}
