/*
 * Turns Bitmaps into files: each path-based writer ends in saveToPath or an equal FileOutputStream
 * write at quality 100, while saveImageQ writes through the MediaStore content resolver instead of
 * a path. The wrappers differ only in how the target is named (folder plus name, full path,
 * nullable bitmap) and in who picks the format; saveToFile picks it from the name, and
 * createSaveTask wraps that call in a Runnable for the caller to run later. I/O exceptions are not
 * caught here and reach the caller.
 */
package app.common.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

/**
 * Writes bitmaps to files, or on Q and above to the shared DCIM collection. Files are written at
 * full quality.
 */
object BitmapSaver {

    /**
     * The folder name under parent, created if missing.
     */
    fun getDirectory(parent: File, name: String): File = File(parent, name).apply { mkdirs() }

    /**
     * Inserts a JPEG into MediaStore under DCIM/dir and returns its content uri as a string.
     */
    fun saveImageQ(context: Context, bitmap: Bitmap, name: String, dir: String): String {
        // DISPLAY_NAME is stored as given, so the caller supplies any extension; RELATIVE_PATH
        // puts the entry under DCIM, e.g. dir "Edits" gives DCIM/Edits.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + dir)
        }
        // insert returns null when the resolver refuses the row, and the !! turns that into a
        // NullPointerException for the caller.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        context.contentResolver.openOutputStream(uri)!!.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        return uri.toString()
    }

    /**
     * Returns the path of the written file.
     */
    fun saveImage(context: Context, format: Bitmap.CompressFormat, dir: File, bitmap: Bitmap, name: String): String {
        val file = File(dir, name)
        saveToPath(context, file.path, bitmap, format)
        return file.path
    }

    /**
     * FileOutputStream creates or truncates the file but not missing parent folders, so the folder
     * must already exist; getDirectory can make it.
     */
    fun saveToPath(context: Context, path: String, bitmap: Bitmap, format: Bitmap.CompressFormat) {
        FileOutputStream(path).use { bitmap.compress(format, 100, it) }
    }

    /**
     * A null bitmap writes nothing.
     */
    fun saveBitmap(context: Context, path: String, bitmap: Bitmap?, format: Bitmap.CompressFormat) {
        if (bitmap != null) saveToPath(context, path, bitmap, format)
    }

    fun saveBitmap(format: Bitmap.CompressFormat, dir: File, bitmap: Bitmap, name: String) {
        FileOutputStream(File(dir, name)).use { bitmap.compress(format, 100, it) }
    }

    fun save(context: Context, format: Bitmap.CompressFormat, dir: File, bitmap: Bitmap, name: String) {
        saveToPath(context, File(dir, name).path, bitmap, format)
    }

    /**
     * The format follows the name: PNG for a .png name (keeping transparency), JPEG otherwise.
     */
    fun saveToFile(context: Context, dir: File, bitmap: Bitmap, name: String) {
        // The test is case-sensitive: "a.png" gives PNG, while "a.PNG" or "a.webp" fall to JPEG,
        // with the name kept unchanged.
        val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        save(context, format, dir, bitmap, name)
    }

    /**
     * Nothing is written until the Runnable runs, and the bitmap is held until then, so it must
     * not be recycled before.
     */
    fun createSaveTask(context: Context, dir: File, bitmap: Bitmap, name: String): Runnable =
        Runnable { saveToFile(context, dir, bitmap, name) }
}
