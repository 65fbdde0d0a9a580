// Stand-in for ML Kit's segmentation mask (short names as the app calls them): a() the confidence
// buffer, one float per pixel in rows, b() its height, c() its width.
package c.b.d.a.c

import java.nio.ByteBuffer

class b_2(private val buffer: ByteBuffer, private val width: Int, private val height: Int) {
    fun a() = buffer

    fun b() = height

    fun c() = width
}
