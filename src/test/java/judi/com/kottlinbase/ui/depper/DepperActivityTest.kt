/*
 * Drives DepperActivity end to end. A subject photo is segmented into a new session folder under
 * filesDir/detector, and the sticker view gets its layers. Exports go into MediaStore under
 * DCIM/Deeper, and then ResultDetailActivity starts with the result uri. The helpers start the
 * editor and wait for the pipeline, read the sticker layers by reflection, open the export menu,
 * and read the started result screen. The video tests register an H.264 encoder that records each
 * frame's size in frames. Each test gets a new ads interactor, and tearDown clears Glide and
 * resets fill and reward.
 */
package judi.com.kottlinbase.ui.depper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.segment.SmartCropSegmenter
import com.bumptech.glide.Glide
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.judi.deppereditor.R
import com.xiaopo.flying.sticker.DrawableSticker
import com.xiaopo.flying.sticker.StickerView
import java.io.File
import judi.com.kottlinbase.encoder.VideoEncoder
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.startAdsAnew
import judi.com.kottlinbase.ui.base.AlertDialog
import judi.com.kottlinbase.ui.splash.SplashActivity
import judi.com.kottlinbase.writeSubjectPhoto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DepperActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Set by start; tests use it to move the editor through its lifecycle.
     */
    private lateinit var controller: ActivityController<DepperActivity>

    @Before
    fun setUp() = startAdsAnew()

    @After
    fun tearDown() {
        Glide.tearDown()
        MobileAds.fill = false
        MobileAds.reward = null
    }

    /** Starts the editor as Home does, with the image path if any. */
    private fun start(path: String?): DepperActivity {
        // The creator type extra is always 1 here; the image path goes into arg_uri_content only
        // when one is given.
        val intent = Intent(app, DepperActivity::class.java).putExtra("arg_creator_type", 1)
        if (path != null) intent.putExtra("arg_uri_content", path)
        controller = Robolectric.buildActivity(DepperActivity::class.java, intent).setup()
        return controller.get()
    }

    /** Starts the editor on a subject photo and waits for the default pipeline to finish in its new session. */
    private fun startEditor(photo: File = writeSubjectPhoto(File(app.cacheDir, "photo.jpg"))): Pair<DepperActivity, File> {
        val activity = start(photo.path)
        // The newest session is the folder with the largest number as its name. A non-numeric
        // name, or no folder at all, throws.
        val session = File(app.filesDir, "detector").listFiles()!!.maxBy { it.name.toLong() }
        assertTrue("pipeline ends", idleUntil(90) {
            // Waits up to 90 s until the background is written, three layers exist and the latest
            // dialog has closed.
            File(session, "background.jpg").length() > 0 && layers(activity).size == 3 && !ShadowDialog.getLatestDialog().isShowing
        })
        return activity to session
    }

    @Suppress("UNCHECKED_CAST")
    private fun layers(activity: DepperActivity): List<String> {
        val view = activity.findViewById<StickerView>(R.id.stikerView)
        // StickerView's layers list is private; reflection reads the stickers' names in list
        // order.
        val field = StickerView::class.java.getDeclaredField("layers").apply { isAccessible = true }
        return (field.get(view) as List<DrawableSticker>).map { it.name }
    }

    @Test
    fun segmentsAndLayersThePhoto() {
        val (activity, session) = startEditor()
        // The preview image is set once the pipeline ends.
        assertTrue((activity.findViewById<ImageView>(R.id.preview)).drawable != null)
        // Each pipeline output must exist and be non-empty.
        for (name in listOf("input.jpg", "mask.jpg", "inpatting.jpg", "subject.png", "background.jpg")) {
            assertTrue(name, File(session, name).length() > 0)
        }
        // the mask holds the disc in the middle and leaves the border out
        val mask = BitmapFactory.decodeFile(File(session, "mask.jpg").path)
        // The 200 and 50 thresholds leave room for JPEG compression near the mask's edges.
        assertTrue(Color.red(mask.getPixel(mask.width / 2, mask.height / 2)) > 200)
        assertTrue(Color.red(mask.getPixel(2, 2)) < 50)
        assertEquals(listOf("BLUR", "SUBJECT", "WATERMARK"), layers(activity))
    }

    @Test
    fun theSamePhotoOpensTwice() {
        val photo = writeSubjectPhoto(File(app.cacheDir, "photo.jpg"))
        // Glide's memory keeps the photo as the editor loads it; a held load keeps it there here,
        // where collections come at any time
        val held = Glide.with(app).asBitmap().load(photo.path).override(1024).submit()
        // submit loads in the background; the wait ends when the load is done.
        idleUntil { held.isDone }
        repeat(2) {
            // Each round makes a new session, and that session must still produce the subject
            // cutout.
            val (_, session) = startEditor(photo)
            assertTrue(File(session, "subject.png").length() > 0)
            // The editor is destroyed before the next round opens another.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun exportsThePhoto() {
        val (activity, _) = startEditor()
        activity.findViewById<View>(R.id.btnExport).performClick()
        // Waits up to 30 s for ResultDetailActivity to start, then takes the uri from its arg_uri
        // extra.
        val uri = resultUri(activity, 30)
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("DCIM/Deeper", it.getString(0))
            // The display name carries a number, for example deeper_123.jpg.
            assertTrue(it.getString(1).matches(Regex("deeper_\\d+\\.jpg")))
        }
        val photo = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // the picture is the composed view: its middle (the subject) and the watermark corner
        val view = activity.findViewById<StickerView>(R.id.stikerView).createBitmap()
        assertEquals(view.width, photo.width)
        for ((x, y) in listOf(photo.width / 2 to photo.height / 2, 4 to photo.height - 4)) {
            // The red channels may differ by up to 12 to allow for JPEG loss.
            assertEquals(Color.red(view.getPixel(x, y)).toFloat(), Color.red(photo.getPixel(x, y)).toFloat(), 12f)
        }
        // The subject's middle must be redder than the watermark corner by more than 50, so the
        // export cannot be one flat colour.
        assertTrue(Color.red(photo.getPixel(photo.width / 2, photo.height / 2)) - Color.red(photo.getPixel(4, photo.height - 4)) > 50)
        activity.finish()
        // The editor has set RESULT_OK by the time it finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** The frames the registered H.264 encoder receives, by their byte size. */
    private val frames = mutableListOf<Int>()

    /**
     * The input buffer holds a 1280 by 1280 frame at one and a half bytes per pixel, which is
     * enough for the output sizes used. Empty inputs are not counted, and synchronized guards
     * frames against calls from another thread.
     */
    private fun registerEncoder() = ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1280 * 1280 * 3 / 2, 64) { input, output ->
        if (input.remaining() > 0) synchronized(frames) { frames.add(input.remaining()) }
        // Each encoded sample is just the 4-byte input length, so the output stays small.
        output.putInt(input.remaining())
    })

    /** Picks an animation in the Anim panel, then opens the export menu. */
    private fun openExportMenu(activity: DepperActivity, anim: Int): ListView {
        // Opens the Anim panel, waits for its list to show the wanted row, then picks that row by
        // position.
        activity.findViewById<View>(R.id.containerAnim).performClick()
        idleUntil(5) { activity.findViewById<RecyclerView>(R.id.recyclerView)?.getChildAt(anim) != null }
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(anim).performClick()
        activity.findViewById<View>(R.id.btnExport).performClick()
        // The export menu is a popup, and its list is the power_menu_listView inside it.
        idleUntil(5) { shadowOf(app).latestPopupWindow?.isShowing == true }
        return shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.power_menu_listView)
    }

    private fun exportVideo(activity: DepperActivity, anim: Int, menuPosition: Int) {
        val list = openExportMenu(activity, anim)
        // performItemClick needs a row view, which is built here from the adapter for the given
        // position.
        list.performItemClick(list.adapter.getView(menuPosition, null, list), menuPosition, 0)
    }

    private fun resultUri(activity: DepperActivity, seconds: Long): Uri {
        // Peeks first so the wait does not use up the intent; nextStartedActivity then takes it.
        assertTrue(idleUntil(seconds) { shadowOf(activity).peekNextStartedActivity() != null })
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ResultDetailActivity::class.java.name, started.component!!.className)
        return Uri.parse(started.getStringExtra("arg_uri"))
    }

    @Test
    fun exportsTheVideo() {
        registerEncoder()
        val (activity, _) = startEditor()
        // Animation row 1, then export menu item 1; the size checked below is the one for mode 2.
        exportVideo(activity, 1, 1)
        val uri = resultUri(activity, 120)
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("DCIM/Deeper", it.getString(0))
            assertTrue(it.getString(1).matches(Regex("deeper_\\d+\\.mp4")))
        }
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size } > 0)
        // the parallax cycle, 2 s at 24 fps, forward and backward three times each, 720 pixels high
        assertEquals(6 * 48, frames.size)
        val view = activity.findViewById<StickerView>(R.id.stikerView)
        val size = VideoEncoder.computeOutputSize(view.width, view.height, 2)
        assertEquals(720, size[1])
        // The first frame's byte count equals width * height * 3 / 2 of the mode 2 size, so that
        // frame was encoded at the output size.
        assertEquals(size[0] * size[1] * 3 / 2, frames[0])
        // the frames folder is gone
        assertTrue(app.cacheDir.listFiles()!!.none { it.isDirectory && it.name.all(Char::isDigit) })
    }

    @Test
    fun hdVideoIsGatedOnTheUnlock() {
        registerEncoder()
        val (activity, _) = startEditor()
        val view = activity.findViewById<StickerView>(R.id.stikerView)
        // The app's shared preferences, read here for the HD_VIDEO count.
        val prefs = app.getSharedPreferences("com.judi.base.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
        // none held: the unlock dialog's button starts the HD export, at once with no reward ad to
        // be had, after the reward with one
        for (adLoaded in listOf(false, true)) {
            // Export menu item 2 opens the unlock dialog while no HD export is held.
            exportVideo(activity, 1, 2)
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(app.getString(R.string.msg_unlock_video_hd), dialog.findViewById<TextView>(R.id.unlockMessageText).text.toString())
            dialog.findViewById<View>(R.id.btnWatchAds).performClick()
            resultUri(activity, 240)
            val size = VideoEncoder.computeOutputSize(view.width, view.height, 1)
            assertEquals(1280, size[1])
            assertEquals(size[0] * size[1] * 3 / 2, frames[0])
            // Without an ad the count stays 0. With the reward of 3, the HD export uses one and
            // leaves 2.
            assertEquals(if (adLoaded) 2 else 0, prefs.getInt("HD_VIDEO", 0))
            // back from the result screen, with a reward ad that grants 3 HD exports this time
            frames.clear()
            MobileAds.fill = true
            MobileAds.reward = RewardItem("HD_VIDEO", 3)
            // The restart brings the editor back from the result screen; the next two seconds of
            // looper time, always waited in full, let the ads load under fill.
            controller.pause().stop().restart().start().resume()
            idleUntil(2) { false }
        }
    }

    @Test
    fun backClosesThePanelThenTheMenuThenAsks() {
        val (activity, _) = startEditor()
        val menu = openExportMenu(activity, 1)
        // The first back closes the editor panel, and the export popup stays visible.
        activity.onBackPressed()
        idleUntil(2) { false }
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.frmEditor))
        assertTrue(menu.isShown)
        activity.onBackPressed()
        idleUntil(1) { false }
        // The second back has closed the popup.
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        // The third back opens the exit alert instead of finishing.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.msg_exit), dialog.findViewById<TextView>(R.id.messageText).text.toString())
        assertFalse(activity.isFinishing)
        // no interstitial loaded: OK closes the editor
        dialog.findViewById<View>(R.id.btnPositive).performClick()
        assertTrue(activity.isFinishing)
    }

    /** The alert dialog showing last; its text of the given view. */
    private fun alert() = ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing }

    /**
     * last throws when no AlertDialog is showing.
     */
    private fun alertText(id: Int) = alert().findViewById<TextView>(id).text.toString()

    @Test
    fun failuresAreToldAndCloseOrRestart() {
        // no image given: a toast, and the screen closes
        assertTrue(start(null).isFinishing)
        assertEquals(app.getString(R.string.msg_unknow_error), ShadowToast.getTextOfLatestToast())
        // a model failure (code 999) prompts a restart, whose OK starts the app anew
        val activity = start(File(app.cacheDir, "broken.jpg").apply { writeText("no image") }.path)
        // onSegmentError is called directly with 999, ahead of the segmentation error the
        // unreadable file causes later.
        activity.onSegmentError(RuntimeException("model"), 999)
        assertEquals(app.getString(R.string.msg_try_restart_app), alertText(R.id.messageText))
        alert().findViewById<View>(R.id.btnPositive).performClick()
        // OK started SplashActivity.
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // an image that cannot be read: the segmentation error dialog, whose OK closes the screen
        assertTrue(idleUntil(30) { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } })
        // The segmentation error alert appears within the 30 s wait.
        assertEquals(app.getString(R.string.title_seg_error), alertText(R.id.titleText))
        alert().findViewById<View>(R.id.btnPositive).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteConfigPicksTheSmartCropSegmenter() {
        // the remote config stand-in holds what the defaults XML or a fetch would give
        @Suppress("UNCHECKED_CAST")
        val values = FirebaseRemoteConfig::class.java.getDeclaredField("defaults").apply { isAccessible = true }
            .get(FirebaseRemoteConfig.getInstance()) as HashMap<String, String>
        // With 1, the editor's segmenter field holds a SmartCropSegmenter, as asserted below.
        values["depper_segment_type"] = "1"
        try {
            val (activity, session) = startEditor()
            // The private segmenter field is read by reflection.
            val segmenter = DepperActivity::class.java.getDeclaredField("segmenter").apply { isAccessible = true }.get(activity)
            assertEquals(SmartCropSegmenter::class.java, segmenter.javaClass)
            // it crops the photo to the subject and segments the crop again
            assertTrue(ShadowLog.getLogsForTag("MlSegment").any { it.msg.startsWith(": smart crop time") })
            // The smart crop path must still give a mask with a bright centre and a dark corner.
            val mask = BitmapFactory.decodeFile(File(session, "mask.jpg").path)
            assertTrue(Color.red(mask.getPixel(mask.width / 2, mask.height / 2)) > 200)
            assertTrue(Color.red(mask.getPixel(2, 2)) < 50)
        } finally {
            // Removed in finally, so later tests get the default segmenter even when an assertion
            // fails.
            values.remove("depper_segment_type")
        }
    }
}
