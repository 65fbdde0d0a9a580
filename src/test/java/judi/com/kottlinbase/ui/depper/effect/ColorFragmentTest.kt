/*
 * Drives the depth editor's colour tool. It writes one lookup image into a downloaded pack, opens
 * the filter list, steps into the pack and back out, and checks which taps change the script's
 * colorPattern. Glide is torn down after the test so image loads do not carry into the next test.
 */
package judi.com.kottlinbase.ui.depper.effect

import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import java.io.File
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.ui.depper.openTool
import judi.com.kottlinbase.ui.depper.startDepper
import judi.com.kottlinbase.ui.depper.tapItem
import judi.com.kottlinbase.writeSubjectPhoto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorFragmentTest {

    @After
    fun tearDown() = Glide.tearDown()

    @Test
    fun packsOpenOrDownloadAndOnlyTheirColoursOrNoneApply() {
        val depper = startDepper()
        // A downloaded pack "Basic" with one lookup image; "Film" is not downloaded.
        val lut = writeSubjectPhoto(File(depper.filesDir, "color/Basic/lut1.jpg"))
        val list = openTool(depper, R.id.containerFilter)
        // The top level shows three rows. Tapping row 0, the downloaded pack, swaps the list to
        // its contents: two rows, where row 1 is the lookup image and row 0 clears the colour.
        assertTrue(idleUntil { list.adapter!!.itemCount == 3 })
        tapItem(list, 0)
        assertTrue(idleUntil { list.adapter!!.itemCount == 2 })
        tapItem(list, 1)
        assertEquals(lut.path, depper.script!!.colorPattern)
        tapItem(list, 0)
        assertEquals("", depper.script!!.colorPattern)
        // Back returns to the pack level. There, row 1 is the pack not yet downloaded, so tapping
        // it opens the download dialog and leaves the colour empty.
        depper.onBackPressed()
        assertTrue(idleUntil { list.adapter!!.itemCount == 3 })
        tapItem(list, 1)
        assertNotNull(depper.supportFragmentManager.findFragmentByTag("DownloadColorDialog"))
        assertEquals("", depper.script!!.colorPattern)
    }
}
