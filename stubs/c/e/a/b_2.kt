// Stand-in for the image picker library's mime types, which cannot be had here: n() is the set
// of image types, l(mime) tells a video.
package c.e.a

object b_2 {
    fun n() = setOf("image/jpeg", "image/png", "image/gif", "image/bmp", "image/webp")

    fun l(mime: String?) = mime?.startsWith("video/") == true
}
