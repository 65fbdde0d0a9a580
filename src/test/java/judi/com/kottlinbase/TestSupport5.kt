package judi.com.kottlinbase

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.robolectric.RuntimeEnvironment

/** Adds a MediaStore row under relativePath with a photo as its file; returns its uri. */
fun insertMedia(relativePath: String, mime: String): Uri {
    val app = RuntimeEnvironment.getApplication()
    val table = if (mime.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val uri = app.contentResolver.insert(table, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "m${System.nanoTime()}")
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
    })!!
    app.contentResolver.openOutputStream(uri)!!.use { writeSubjectPhoto(File(app.cacheDir, "m.jpg")).inputStream().copyTo(it) }
    return uri
}

/** This view and all views below it. */
fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()
