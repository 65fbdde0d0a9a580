// Stand-in for the image picker library's Glide image engine, which cannot be had here: loads a
// thumbnail of the picker grid.
package c.e.a.l.b

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide

class a_2 {
    fun load(context: Context, uri: Uri, view: ImageView) {
        Glide.with(context).load(uri).centerCrop().into(view)
    }
}
