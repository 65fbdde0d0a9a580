/*
 * Robolectric tests for ResultDetailActivity: media inserts a picture or video row through the
 * content resolver, and open starts the activity with that row's uri string. The tests check what
 * is shown and shared, the rate panel on back, and the interstitial on back. Rate timing is set
 * through AppPrefs and read back from the shared preferences. The ads singleton is swapped by
 * reflection and restored afterwards.
 */
package judi.com.kottlinbase.ui.depper

import android.app.Activity
import android.content.*
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.*
import android.provider.MediaStore
import android.view.*
import android.widget.*
import app.ads.waterfall.AdsInteractorImpl
import app.settings.AppPrefs
import com.bumptech.glide.Glide
import com.google.android.gms.ads.MobileAds
import com.judi.deppereditor.R
import judi.com.kottlinbase.idleUntil
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ResultDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // 240 000 ms is four minutes; it is a getter so each read uses the current clock.
    private val fourMinutesAgo get() = System.currentTimeMillis() - 240_000

    @After
    fun tearDown() {
        // One test sets MobileAds.fill, so it is reset here for the others.
        MobileAds.fill = false
        Glide.tearDown()
    }

    // a media row: a blue picture or a short video
    private fun media(video: Boolean): Uri {
        // The row gets only a MIME type, and the !! fails if the resolver refuses the insert.
        val uri = app.contentResolver.insert(if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else "image/png") })!!
        app.contentResolver.openOutputStream(uri)!!.use {
            // A video row holds 99 zero bytes; a picture row holds a 16 by 16 blue PNG.
            if (video) it.write(ByteArray(99)) else Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return uri
    }

    private fun open(uri: Uri?) = Robolectric.buildActivity(ResultDetailActivity::class.java,
            Intent().apply { if (uri != null) putExtra("arg_uri", uri.toString()) }).setup().get()

    // This returns 0 when the key has never been written.
    private fun askedAt() = app.getSharedPreferences("com.judi.base.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getLong("has.ask.rate.at", 0)

    private fun panel(a: Activity) = a.findViewById<View>(R.id.bottomPanel).visibility

    private fun tap(a: Activity, label: String) = ArrayList<View>().also {
        // single() throws unless exactly one view inside rateView carries the label.
        a.findViewById<View>(R.id.rateView).findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT)
    }.single().performClick()

    @Test
    fun showsImageOrLoopingVideoAndSharesIt() {
        val image = media(false)
        val a = open(image)
        assertEquals(View.GONE, a.findViewById<View>(R.id.videoResult).visibility)
        // The image counts as loaded when its top-left pixel is the blue written in media.
        assertTrue(idleUntil(10) { (a.findViewById<ImageView>(R.id.imageResult).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.BLUE })
        a.findViewById<View>(R.id.btnShare).performClick()
        // The share goes through a chooser whose EXTRA_INTENT is the ACTION_SEND checked below.
        val send = shadowOf(a).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "image/png"), listOf(send.action, send.type))
        assertEquals(image, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        val video = media(true)
        val videoView = open(video).findViewById<VideoView>(R.id.videoResult)
        assertEquals(View.VISIBLE, videoView.visibility)
        assertEquals(video.toString(), shadowOf(videoView).videoURIString)
        // A fresh player is handed to the prepared listener, and the view must set it to loop and
        // start it.
        val player = MediaPlayer().also { shadowOf(videoView).onPreparedListener.onPrepared(it) }
        assertTrue(player.isLooping)
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)

        // Without a uri the activity finishes and toasts the unknown-error message.
        assertTrue(open(null).isFinishing)
        assertEquals(app.getString(R.string.msg_unknow_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backOffersRatePanelWhenDueThenCloses() {
        // Last asked four minutes ago, so the panel is due on back.
        AppPrefs.getInstance().setRateAskAt(fourMinutesAgo)
        val start = System.currentTimeMillis()
        val a = open(media(false))
        a.onBackPressed()
        assertEquals(View.VISIBLE, panel(a))
        // Showing the panel stores the time it was shown.
        assertTrue(askedAt() >= start)
        // The second back hides the panel but keeps the activity; the third back finishes it.
        a.onBackPressed()
        assertTrue(idleUntil(5) { panel(a) == View.GONE })
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)

        AppPrefs.getInstance().setRateAskAt(fourMinutesAgo) // in the panel: later opens the store, submit the e-mail
        val b = open(media(false)).apply { onBackPressed() }
        tap(b, "Later")
        // Later stores -1 and opens this package's store page.
        assertEquals(-1L, askedAt())
        assertEquals("market://details?id=${app.packageName}", shadowOf(b).nextStartedActivity.dataString)
        // The time is reset so that Submit's own write of -1 can be seen.
        AppPrefs.getInstance().setRateAskAt(start)
        tap(b, "Submit")
        assertEquals(-1L, askedAt())
        // Submit starts a chooser around an e-mail intent.
        assertTrue(shadowOf(b).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString!!.startsWith("mailto:feedback@example.com"))
    }

    @Test
    fun backShowsLoadedInterstitial() {
        // With no rate time stored, back goes to the ad path instead of the panel.
        AppPrefs.getInstance().clearRateAskAt()
        MobileAds.fill = true
        // fresh ads: last shown a minute before the host clock's start, half the score a show needs
        val field = { name: String -> AdsInteractorImpl::class.java.getDeclaredField(name).apply { isAccessible = true } }
        val ads = AdsInteractorImpl(app).also { field("lastShowTime").set(it, -60_000L); field("accumulatedScore").set(it, 50) }
        // The shared instance is kept so it can be put back at the end.
        val before = field("instance").get(null)
        field("instance").set(null, ads)
        val a = open(media(false))
        // The condition never holds, so the looper runs for the full second while the ad loads.
        idleUntil(1) { false } // the ad loads
        a.onBackPressed()
        // Back does not finish the activity at once while the ad is shown; finishing follows
        // within the wait.
        assertFalse(a.isFinishing)
        assertTrue(idleUntil(5) { a.isFinishing })
        field("instance").set(null, before)
    }
}
