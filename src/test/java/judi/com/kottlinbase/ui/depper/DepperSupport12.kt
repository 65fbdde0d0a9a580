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

/** Opens the editor on a subject photo, as the picker does, and lets its first steps run. */
fun startDepper(): DepperActivity {
    val app = RuntimeEnvironment.getApplication()
    val photo = writeSubjectPhoto(File(app.cacheDir, "photo.jpg"))
    val intent = Intent(app, DepperActivity::class.java).putExtra("arg_uri_content", photo.path)
    val depper = Robolectric.buildActivity(DepperActivity::class.java, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return depper
}

/** Taps a tool of the editor's tool bar and returns the list of the panel it opens. */
fun openTool(depper: DepperActivity, toolId: Int): RecyclerView {
    depper.findViewById<View>(toolId).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    return depper.supportFragmentManager.findFragmentById(R.id.frmEditor)!!.requireView().findViewById(R.id.recyclerView)
}

/** Taps the list item at the position, as a user does. */
fun tapItem(list: RecyclerView, position: Int) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
