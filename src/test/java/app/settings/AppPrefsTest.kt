/*
 * Checks shouldAskRate against three stored ask times: 0, 170 s ago and 190 s ago. Only 190 s is
 * past the 180 s mark; 0 counts as not due.
 */
package app.settings

import org.junit.Assert.*
import org.junit.*
import org.junit.runner.*
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    @Test
    fun rateIsDueMoreThanThreeMinutesAfterAsking() {
        val prefs = AppPrefs.getInstance()
        val now = System.currentTimeMillis()
        for ((askedAt, due) in listOf(0L to false, now - 170_000 to false, now - 190_000 to true)) {
            prefs.setRateAskAt(askedAt)
            // The ask time is the assertion message, so a failure names its case.
            assertEquals("$askedAt", due, prefs.shouldAskRate())
        }
    }
}
