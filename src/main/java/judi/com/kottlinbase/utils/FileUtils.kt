/*
 * Helpers that read or write a file's whole text in one call and read a raw resource into a
 * string; writeJson replaces any earlier content.
 */
package judi.com.kottlinbase.utils

import android.content.Context
import java.io.File

/**
 * Whole-file text reads and writes, in UTF-8.
 */
object FileUtils {

    fun readJson(file: File): String = file.readText()

    fun writeJson(json: String, file: File) {
        file.writeText(json)
    }

    /**
     * use closes the resource stream even when reading throws.
     */
    fun readFileFromRawDirectory(context: Context, rawId: Int): String =
        context.resources.openRawResource(rawId).bufferedReader().use { it.readText() }
}
