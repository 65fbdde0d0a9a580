/*
 * Checks the other-apps screen. The two shipped apps are listed with their names and icons, and
 * tapping a row opens its store page through a market uri. Detaching and attaching the fragment
 * rebuilds its list without listing any app twice.
 */
package judi.com.kottlinbase.ui.other

import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import judi.com.kottlinbase.idleUntil
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtherAppActivityTest {
    @After
    fun tearDown() = Glide.tearDown()

    @Test
    fun listsShippedAppsAndOpensStorePage() {
        val a = Robolectric.buildActivity(OtherAppActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until both rows are laid out and both icons have loaded.
        assertTrue(idleUntil(10) { rv.childCount == 2 && (0..1).all { rv.getChildAt(it).findViewById<ImageView>(R.id.imgThumb).drawable != null } })
        val rows = (0..1).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Sample Photo App", "Sample Video App"), rows.map { it.findViewById<TextView>(R.id.tvAppName).text.toString() })
        rows[1].performClick()
        assertEquals("market://details?id=com.example.videoapp", shadowOf(a).nextStartedActivity.dataString)
        // the list made again for the same fragment holds each app once
        val fragment = a.supportFragmentManager.fragments.single { it is OtherAppFragment }
        // Detaching destroys the fragment's view but keeps the instance, so attaching runs its
        // view setup a second time over the same fragment.
        a.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        a.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // Exactly two items: the rebuilt list holds each app once.
        assertEquals(2, fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }
}
