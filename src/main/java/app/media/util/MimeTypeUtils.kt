/*
 * Classifies MIME type strings by their top-level type prefix.
 */
package app.media.util

object MimeTypeUtils {

    /**
     * A null type counts as not an image.
     */
    fun isImage(mime: String?): Boolean = mime?.startsWith("image/") == true
}
