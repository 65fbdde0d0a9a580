/*
 * Checks the splash screen. It deletes stale timestamped folders under detector and fills its
 * progress bar over about five seconds. It then starts Home with the task cleared, or shows a
 * loaded open ad first once the ad interval has passed. Choreographer frames are paused so they
 * advance only as the idled clock moves, and tearDown switches the ad fill off and resets Glide.
 */
package judi.com.kottlinbase.ui.splash

import android.content.Intent
import android.os.Looper
import android.text.format.DateUtils
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.google.android.gms.ads.MobileAds
import com.judi.deppereditor.R
import java.io.File
import java.time.Duration
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.startAdsAnew
import judi.com.kottlinbase.ui.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val day = DateUtils.DAY_IN_MILLIS

    @After
    fun tearDown() {
        // Turns the ad fill off so later tests start with no ad available.
        MobileAds.fill = false
        Glide.tearDown()
    }

    // Frames follow the clock, so the bar's animation takes its 5 s.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Advances the clock in 100 ms steps so frames and posted work run in between. For example,
     * 2500 gives 25 steps, and anything under 100 does nothing.
     */
    private fun idle(millis: Int) = repeat(millis / 100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    @Test
    fun cleansOldFoldersFillsBarThenOpensHome() {
        val now = System.currentTimeMillis()
        val detector = File(app.filesDir, "detector")
        // Folder names are times in milliseconds. The two-day-old folder must be removed; the
        // half-day-old one and the non-numeric one must stay.
        val old = File(detector, "${now - 2 * day}").apply { mkdirs() }
        File(old, "mask.jpg").writeText("mask")
        val newer = File(detector, "${now - day / 2}").apply { mkdirs() }
        val named = File(detector, "keep").apply { mkdirs() }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val bar = splash.findViewById<ProgressBar>(R.id.progressBar)
        idle(2500)
        // At 2.5 s the bar is between 30 and 70 and Home has not started.
        assertTrue(bar.progress in 30..70)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(2600)
        // By 5.1 s the bar is full and Home has started.
        assertEquals(bar.max, bar.progress)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Cleanup is waited for separately, since it can finish after Home starts.
        assertTrue(idleUntil(5) { !old.exists() })
        assertTrue(newer.isDirectory && named.isDirectory)
    }

    @Test
    fun loadedOpenAdShowsFirstOnceTheIntervalIsOverAndHomeOpensOnDismiss() {
        // A new waterfall: earlier tests' no-fill retries would block the open ad.
        startAdsAnew()
        MobileAds.fill = true
        // Requests are cleared so the list below counts only this test's requests.
        MobileAds.requests.clear()
        // Within the 30 s ad interval of the app's start, Home opens with no ad.
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(5200)
        assertEquals(HomeActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // Only requests starting with full- are counted; one was made during the first splash.
        assertEquals(listOf("full-1"), MobileAds.requests.filter { it.startsWith("full-") })
        // The 5.2 s already idled plus 25 s more passes the 30 s interval.
        idle(25000)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(4900)
        // Nothing has started by 4.9 s; Home starts by 5.2 s.
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(300)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The shown ad was used up: a new open ad is loading.
        assertEquals(listOf("full-1", "full-1"), MobileAds.requests.filter { it.startsWith("full-") })
    }
}
