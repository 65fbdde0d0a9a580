/*
 * Checks the image picker. Two images in the media store fill its grid, newest first, and a tap
 * returns the tapped image's uri with RESULT_OK and finishes the picker. Running the rest of the
 * lifecycle destroys its banner.
 */
package judi.com.kottlinbase.ui.picker

import android.app.Activity
import android.widget.GridView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import com.judi.quickads.banner.WaterfallBanner
import judi.com.kottlinbase.allViews
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.insertMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImagePickerActivityTest {
    @After
    fun tearDown() = Glide.tearDown()

    @Test
    fun listsImagesReturnsTappedOneAndFreesBanner() {
        val older = insertMedia("DCIM/Camera", "image/jpeg").toString()
        insertMedia("Pictures", "image/png")
        val controller = Robolectric.buildActivity(ImagePickerActivity::class.java).setup()
        val picker = controller.get()
        // The grid is found as the single GridView under the decor view.
        val grid = picker.window.decorView.allViews().filterIsInstance<GridView>().single()
        // One cell for each of the two inserted images.
        assertTrue(idleUntil(5) { grid.childCount == 2 })
        // Newest first.
        grid.performItemClick(grid.getChildAt(1), 1, 1)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Position 1 holds the older image, the one inserted first.
        assertEquals(older, shadowOf(picker).resultIntent.getStringExtra("arg_uri_content"))
        assertTrue(picker.isFinishing)
        val banner = picker.findViewById<WaterfallBanner>(R.id.adsBanner)
        // Pause, stop and destroy must run for the banner's destroy to be reached.
        controller.pause().stop().destroy()
        assertTrue(banner.destroyed)
    }
}
