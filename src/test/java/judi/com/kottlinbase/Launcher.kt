/*
 * Walks the app's screens headlessly as a JUnit test. It builds the first intent from system
 * properties. Then, for up to six screens, it creates the activity, idles, reports it, and follows
 * whatever activity that screen started; the walk ends when a screen starts nothing. show gathers
 * the visible texts through collectTexts and draws the decor view into a bitmap that it writes out
 * as a PNG.
 */
package judi.com.kottlinbase

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import judi.com.kottlinbase.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host: the activity named by -Dstart (SplashActivity by default, as a
 * launcher starts it) with the extras of -Dextras (key=value,key=value), runs the main looper for
 * -Dseconds of real time on each screen, prints each screen it reaches and saves a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Defaults to 6 and must parse as a whole number; any other value throws.
        val seconds = System.getProperty("seconds", "6").toLong()
        var intent: Intent? = Intent(Intent.ACTION_MAIN)
            .setClassName(app, System.getProperty("start", SplashActivity::class.java.name))
            .addCategory(Intent.CATEGORY_LAUNCHER)
        // Pieces with no '=' are dropped. Only the first '=' splits, so a=b=c gives key a and
        // value b=c.
        for (extra in System.getProperty("extras", "").split(',').filter { it.contains('=') }) {
            intent!!.putExtra(extra.substringBefore('='), extra.substringAfter('='))
        }
        var screen = 0
        // Six screens at most, so a chain of screens that keeps starting activities still ends.
        while (intent != null && screen < 6) {
            // asSubclass throws ClassCastException when the named class is not an Activity.
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // done never holds, so this always runs the full number of seconds.
            idleUntil(seconds) { false }
            show(activity, ++screen)
            // Takes and removes the next started intent; null ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
    }

    private fun show(activity: Activity, screen: Int) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        println("Screen $screen: ${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
        println("  texts: ${texts.joinToString(" | ")}")
        // A root that has not been laid out has zero size and gets no picture, since a bitmap
        // cannot be 0 by 0.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/$screen-${activity.javaClass.simpleName}.png")
            // The path is relative to the test run's working directory; mkdirs creates
            // target/screens when it is missing.
            file.parentFile!!.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  picture: ${file.path}")
        }
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // A hidden view and everything under it are skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
