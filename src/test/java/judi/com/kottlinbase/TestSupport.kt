/*
 * Shared Robolectric helpers for the app's tests. They write sample JPEG photos, pump the main
 * looper until a condition holds, rebuild the ads interactor, add MediaStore entries, list a view
 * tree, and scope a device folder to one run. writeSubjectPhoto, and through it insertMedia,
 * writes its picture with writeJpeg.
 */
package judi.com.kottlinbase

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import app.ads.AdsIds
import app.ads.AdsManager
import app.ads.waterfall.AdsInteractorImpl
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Writes a JPEG photo of a subject on a plain background: a dark-red disc on a light-blue field. */
fun writeSubjectPhoto(file: File, width: Int = 240, height: Int = 320): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(170, 210, 240))
    canvas.drawCircle(width / 2f, height / 2f, width / 4f, Paint().apply { color = Color.rgb(140, 20, 30) })
    return writeJpeg(file, bitmap)
}

/**
 * Runs the main looper, advancing its clock in small steps so that background work can post back,
 * until done() holds or the given seconds of real time have passed; returns done().
 */
fun idleUntil(seconds: Long = 30, done: () -> Boolean): Boolean {
    // The deadline is wall-clock time, not looper time. Each round moves the looper on 50 ms and
    // sleeps 10 ms, giving worker threads real time to post their results back.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
    // done is checked once more, so a result posted in the last round still counts.
    return done()
}

/**
 * Starts the ads waterfall anew, as the app's start does in a new process: here its one interactor
 * outlives a test, with the no-fill retries of earlier tests.
 */
fun startAdsAnew(ids: AdsIds = AppAdsIds()) {
    // Clears the private static instance by reflection, so the init below builds a new interactor;
    // the field name has to match AdsInteractorImpl's.
    AdsInteractorImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    AdsManager.init(RuntimeEnvironment.getApplication(), ids)
}

/** Adds a MediaStore row under relativePath with a photo as its file; returns its uri. */
fun insertMedia(relativePath: String, mime: String): Uri {
    val app = RuntimeEnvironment.getApplication()
    // Only a video/ mime goes to the video table; every other mime is added among the images.
    val table = if (mime.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val uri = app.contentResolver.insert(table, ContentValues().apply {
        // nanoTime keeps display names distinct across calls.
        put(MediaStore.MediaColumns.DISPLAY_NAME, "m${System.nanoTime()}")
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
    })!!
    // The content is always the sample JPEG, even for a video mime, written through the same cache
    // file each time.
    app.contentResolver.openOutputStream(uri)!!.use { writeSubjectPhoto(File(app.cacheDir, "m.jpg")).inputStream().copyTo(it) }
    return uri
}

/** This view and all views below it. */
fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/**
 * Runs block with a fixed folder of the device storage that the tool screens read, then removes
 * the topmost folder of that path the run made (nothing, when the folder was there before).
 */
fun withDeviceFolder(path: String, block: (File) -> Unit) {
    var top = File(path)
    // Climbs to the highest missing ancestor. For /sdcard/DCIM/texture with only /sdcard present,
    // top becomes /sdcard/DCIM.
    while (top.parentFile?.exists() == false) top = top.parentFile!!
    // Checked before block runs, so the cleanup only ever removes a folder this run created.
    val made = !top.exists()
    try {
        block(File(path))
    } finally {
        // finally runs even when block throws, so a failed assertion still cleans up.
        if (made) top.deleteRecursively()
    }
}

/** Writes the bitmap as a JPEG into file, making its folder. */
fun writeJpeg(file: File, bitmap: Bitmap): File {
    file.parentFile?.mkdirs()
    // Quality 95; use closes the stream after writing.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}
