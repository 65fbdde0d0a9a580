/*
 * Checks the rate screen's two buttons. Submit sends feedback by mail and closes the screen; Later
 * opens the app's store page and keeps the screen open. Either tap writes -1 as the stored ask
 * time.
 */
package judi.com.kottlinbase.ui.rate

import android.content.*
import android.view.*
import app.settings.AppPrefs
import com.judi.deppereditor.R
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RateActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads the stored ask time straight from the shared preferences file, defaulting to 0 when it
     * is unset.
     */
    private fun askedAt() = app.getSharedPreferences("com.judi.base.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getLong("has.ask.rate.at", 0)

    private fun tapIn(label: String) = Robolectric.buildActivity(RateActivity::class.java).setup().get().also { a ->
        AppPrefs.getInstance().setRateAskAt(System.currentTimeMillis())
        // The ask time was just set to now, so reading -1 afterwards proves this tap wrote it. The
        // button is found by its label inside rateView.
        ArrayList<View>().also { a.findViewById<View>(R.id.rateView).findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        assertEquals(-1L, askedAt())
    }

    @Test
    fun submitMailsFeedbackAndClosesLaterOpensStore() {
        val submitted = tapIn("Submit")
        // The mail intent arrives wrapped in EXTRA_INTENT, as a chooser wraps it.
        val mail = shadowOf(submitted).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.dataString!!.startsWith("mailto:feedback@example.com"))
        assertTrue(submitted.isFinishing)

        val later = tapIn("Later")
        assertEquals("market://details?id=${app.packageName}", shadowOf(later).nextStartedActivity.dataString)
        assertFalse(later.isFinishing)
    }
}
