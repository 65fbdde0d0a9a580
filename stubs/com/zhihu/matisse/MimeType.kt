// Stand-in for the Matisse image picker's mime types, which cannot be had here: ofImage() is the
// set of image types, isVideo(mime) tells a video.
package com.zhihu.matisse

object MimeType {
    fun ofImage() = setOf("image/jpeg", "image/png", "image/gif", "image/bmp", "image/webp")

    fun isVideo(mimeType: String?) = mimeType?.startsWith("video/") == true
}
