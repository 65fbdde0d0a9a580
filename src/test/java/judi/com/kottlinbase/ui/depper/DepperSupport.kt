/*
 * Helpers that drive the editor under Robolectric: startDepper builds it on a generated photo,
 * openTool taps a tool and returns the list inside the fragment then in frmEditor, and tapItem
 * taps one row. Every step idles the main looper for a fixed number of milliseconds so posted work
 * runs before the views are read.
 */
package judi.com.kottlinbase.ui.depper

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.judi.deppereditor.R
import java.io.File
import java.time.Duration
import judi.com.kottlinbase.writeSubjectPhoto
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the editor on a subject photo, as the picker does. */
fun startDepper(): DepperActivity {
    val app = RuntimeEnvironment.getApplication()
    val photo = writeSubjectPhoto(File(app.cacheDir, "photo.jpg")).path
    return Robolectric.buildActivity(DepperActivity::class.java,
        Intent(app, DepperActivity::class.java).putExtra("arg_uri_content", photo)).setup().get()
}

/** Taps an editor tool; returns the list of the panel it opens. */
fun openTool(depper: DepperActivity, toolId: Int): RecyclerView {
    depper.findViewById<View>(toolId).performClick()
    idle(500)
    // The !! fails the test at once if no panel is attached to frmEditor after the idle.
    return depper.supportFragmentManager.findFragmentById(R.id.frmEditor)!!.requireView().findViewById(R.id.recyclerView)
}

fun tapItem(list: RecyclerView, position: Int) {
    idle(100)
    // The holder is null for a row that is not laid out, so the !! fails there.
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    idle(100)
}

private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
