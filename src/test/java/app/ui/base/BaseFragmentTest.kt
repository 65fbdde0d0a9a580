/*
 * Shows a hint through BaseFragment.showCenteredMessage and checks where the GuideView ends up.
 * HintFragment builds and shows the hint in setupView. The test adds the fragment with commitNow,
 * so setupView has run before the hint is read. It then lets 300 ms of looper time pass before
 * checking that the hint sits in the activity's content view with its message text centred.
 */
package app.ui.base

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.judi.deppereditor.R
import guide.showcase.view.GuideView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An example caller: a panel that shows a centred hint over its view. */
class HintFragment : BaseFragment() {
    var hint: GuideView? = null
    override val layoutId = R.layout.item_list

    override fun setupView(view: View, arguments: Bundle?, savedInstanceState: Bundle?) {
        // The returned GuideView is shown at once and kept in hint for the test to inspect.
        hint = showCenteredMessage(view, "Tap a layer").apply { show() }
    }
}

@RunWith(RobolectricTestRunner::class)
class BaseFragmentTest {

    @Test
    fun messageShowsThroughTheTooltipOverTheScreen() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = HintFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val hint = fragment.hint!!
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(300))
        assertSame(activity.findViewById(android.R.id.content), hint.parent)
        assertEquals("Tap a layer", hint.message.text.toString())
        assertEquals(Gravity.CENTER, hint.message.gravity)
    }
}
