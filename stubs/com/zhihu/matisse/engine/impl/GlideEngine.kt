// Stand-in for the Matisse image picker's Glide image engine, which cannot be had here: loads a
// thumbnail of the picker grid.
package com.zhihu.matisse.engine.impl

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide

class GlideEngine {
    fun loadThumbnail(context: Context, uri: Uri, imageView: ImageView) {
        Glide.with(context).load(uri).centerCrop().into(imageView)
    }
}
