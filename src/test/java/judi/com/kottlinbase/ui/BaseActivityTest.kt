/*
 * Checks the threading of BaseActivity.runTask: execute must run on a worker thread and onComplete
 * on the main thread. Each callback records its current thread; idleUntil pumps the looper until
 * both have run, and the two are then compared with the main looper's thread.
 */
package judi.com.kottlinbase.ui

import android.os.Looper
import judi.com.kottlinbase.Callback
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.ui.rate.RateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun runTaskExecutesOffTheMainThreadAndCompletesOnIt() {
        val activity = Robolectric.buildActivity(RateActivity::class.java).setup().get()
        val threads = mutableListOf<Thread>()
        activity.runTask(object : Callback<String> {
            override fun execute(): String {
                threads.add(Thread.currentThread())
                return "done"
            }

            override fun onComplete(result: String) {
                threads.add(Thread.currentThread())
            }
        })
        // Fails if both callbacks have not run within idleUntil's default 30 seconds.
        assertTrue(idleUntil { threads.size == 2 })
        assertNotEquals(Looper.getMainLooper().thread, threads[0])
        assertEquals(Looper.getMainLooper().thread, threads[1])
    }
}
