package judi.com.kottlinbase

import android.graphics.Bitmap
import java.io.File

/**
 * Runs block with a fixed folder of the device storage that the tool screens read, then removes
 * the topmost folder of that path the run made (nothing, when the folder was there before).
 */
fun withDeviceFolder(path: String, block: (File) -> Unit) {
    var top = File(path)
    while (top.parentFile?.exists() == false) top = top.parentFile!!
    val made = !top.exists()
    try {
        block(File(path))
    } finally {
        if (made) top.deleteRecursively()
    }
}

/** Writes the bitmap as a JPEG into file, making its folder. */
fun writeJpeg(file: File, bitmap: Bitmap): File {
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}
