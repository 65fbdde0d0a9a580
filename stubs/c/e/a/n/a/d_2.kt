// Stand-in for the image picker library's media item, which cannot be had here: a() is its
// content Uri.
package c.e.a.n.a

import android.net.Uri

class d_2(private val uri: Uri) {
    fun a() = uri
}
