/*
 * Checks the ads waterfall through AdsInteractorImpl: which ad layers are requested and in what
 * order, the pause after every layer fails, when showInterstitial agrees to show, and the ad on
 * back from the result screen. MobileAds.requests records each request as kind-layer text such as
 * "interstitial-2", and MobileAds.fill decides whether loads succeed. Timed steps are reached by
 * advancing the main looper's clock by hand. Each test starts from a new interactor through
 * startAdsAnew, and tearDown turns fill off and clears the reward and Glide so the next test
 * starts from no fill.
 */
package app.ads

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.ads.waterfall.AdDismissCallback
import app.ads.waterfall.AdsInteractorImpl
import com.bumptech.glide.Glide
import com.google.android.gms.ads.MobileAds
import java.time.Duration
import judi.com.kottlinbase.AppAdsIds
import judi.com.kottlinbase.startAdsAnew
import judi.com.kottlinbase.ui.depper.ResultDetailActivity
import judi.com.kottlinbase.ui.rate.RateActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsWaterfallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The app's ids with a fixed loading-dialog roll (100: always, -1: never). */
    class Ids(var percent: Float) : AdsIds by AppAdsIds() {
        // Every other id comes from AppAdsIds through delegation.
        override fun getDialogPercent() = percent
    }

    /**
     * Keeps the recorded requests of one kind in order; for example, asked("full-") could give
     * ["full-1", "full-2"].
     */
    private fun asked(kind: String) = MobileAds.requests.filter { it.startsWith(kind) }

    @Before
    fun setUp() {
        MobileAds.requests.clear()
        // The list is cleared before the interactor is rebuilt, so each test counts from the first
        // request the new one makes.
        startAdsAnew()
    }

    @After
    fun tearDown() {
        MobileAds.fill = false
        MobileAds.reward = null
        Glide.tearDown()
    }

    @Test
    fun screenStartLoadsEachAdNeitherLoadedNorLoading() {
        MobileAds.fill = true
        val screen = Robolectric.buildActivity(RateActivity::class.java).setup()
        // A restart while all three first-layer loads are still pending asks for nothing more.
        screen.pause().stop().restart().start().resume()
        assertEquals(listOf("interstitial-1", "full-1", "layer-1"), MobileAds.requests)
        looper.idle()
        // After idle the three loads have filled, so a second start finds them loaded and again
        // adds nothing; the count stays at 3.
        screen.pause().stop().restart().start().resume()
        looper.idle()
        assertEquals(3, MobileAds.requests.size)
    }

    @Test
    fun failuresWalkTheLayersThenHoldFor45Seconds() {
        val ads = AdsInteractorImpl.requireInstance()
        // With fill off, each failed layer moves on to the next; idling lets all four layers of
        // both kinds fail.
        ads.loadAds()
        looper.idle()
        assertEquals((1..4).map { "interstitial-$it" }, asked("interstitial-"))
        assertEquals((1..4).map { "full-$it" }, asked("full-"))
        // More loads are tried at 0, 44 and 46 seconds of looper time after the full failure; the
        // assertion below pins that none of them asks for a fifth interstitial.
        ads.loadAds()
        looper.idleFor(Duration.ofSeconds(44))
        ads.loadAds()
        looper.idleFor(Duration.ofSeconds(2))
        ads.loadAds()
        assertEquals(4, asked("interstitial-").size)
        // One more load then starts again at layer 1 instead of going on past layer 4.
        ads.loadAds()
        assertEquals("interstitial-1", asked("interstitial-").last())
    }

    @Test
    fun showInterstitialRulesAndLayerResetOnSuccess() {
        val ids = Ids(100f)
        startAdsAnew(ids)
        val ads = AdsInteractorImpl.requireInstance()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The loading dialog is prepared on this activity before any show; the dialog checked
        // below is a LoadingDialog.
        ads.prepareLoadingDialog(activity)
        val flags = mutableListOf<Boolean>()
        // Records the flag of each dismissal in order, so the final list shows which shows ran and
        // how they ended.
        ads.setCallback("t", object : AdDismissCallback {
            override fun onDismissed(isRewarded: Boolean) { flags.add(isRewarded) }
        })
        ads.loadAds()
        // Only the first queued task runs while fill is off, so interstitial layer 1 fails; fill
        // is then turned on and layer 2 fills.
        looper.runOneTask()
        MobileAds.fill = true
        looper.idle()
        // With an ad loaded, the calls with 60 and then 40 are refused at once; after 30 s of
        // looper time the call with 0 is accepted.
        assertFalse(ads.showInterstitial(activity, 60, true))
        assertFalse(ads.showInterstitial(activity, 40, true))
        looper.idleFor(Duration.ofSeconds(30))
        assertTrue(ads.showInterstitial(activity, 0, true))
        // The loading dialog comes first; the ad shows when it closes.
        assertTrue(ShadowDialog.getLatestDialog() is LoadingDialog && flags.isEmpty())
        // 1100 ms of looper time lets the dialog close and the ad run to its dismissal, which
        // records true.
        looper.idleFor(Duration.ofMillis(1100))
        assertEquals(listOf(true), flags)
        // Layer 1 failed and layer 2 filled; the next load starts again at layer 1.
        assertEquals(listOf("interstitial-1", "interstitial-2", "interstitial-1"), asked("interstitial-"))
        looper.idleFor(Duration.ofSeconds(30))
        // With the last argument false, a call with 60 made 30 s after that show is refused.
        assertFalse(ads.showInterstitial(activity, 60, false))
        // A failed show (finishing screen) also clears, reports and reloads, whether the loading
        // dialog roll passes (the dialog cannot show there) or not.
        activity.finish()
        assertTrue(ads.showInterstitial(activity, 40, false))
        looper.idle()
        // -1 makes the dialog roll fail, covering the path without it. Fill is turned off before
        // idling, so the reload this show starts fails.
        ids.percent = -1f
        assertTrue(ads.showInterstitial(activity, 0, false))
        MobileAds.fill = false
        looper.idle()
        // One true from the completed show, then false for each of the two failed shows.
        assertEquals(listOf(true, false, false), flags)
        // Four layer-1 requests: the first load, the reload after the completed show, and one
        // reload after each failed show.
        assertEquals(4, asked("interstitial-1").size)
        // After the reloads under fill off, even the call with 100 is refused.
        assertFalse(ads.showInterstitial(activity, 100, false))
    }

    @Test
    fun backOnTheSecondResultScreenShowsTheAdAndClosesAfterIt() {
        // With fill on the result screen's interstitial loads; 31 s of looper time pass before the
        // first back press.
        MobileAds.fill = true
        val intent = Intent(app, ResultDetailActivity::class.java).putExtra("arg_uri", "file:///result.mp4")
        val first = Robolectric.buildActivity(ResultDetailActivity::class.java, intent).setup().get()
        looper.idleFor(Duration.ofSeconds(31))
        // The first screen's back press finishes it at once; the second screen's stays open until
        // about two seconds of looper time have passed.
        first.onBackPressed()
        assertTrue(first.isFinishing)
        val second = Robolectric.buildActivity(ResultDetailActivity::class.java, intent).setup().get()
        second.onBackPressed()
        assertFalse(second.isFinishing)
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(second.isFinishing)
    }
}
