// Stand-in for the sticker view library (com.xiaopo.flying.sticker); not the original.
package com.xiaopo.flying.sticker

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.bumptech.glide.load.resource.gif.GifDrawable

/**
 * A GIF layer composed with the given blend mode. The view plays it (pauseGifs()/resumeGifs() pause
 * and resume it) and draws its current frame.
 */
class GifSticker(drawable: GifDrawable, mode: PorterDuff.Mode, align: Int, fillType: Int, name: String) :
    DrawableSticker(drawable, align, fillType, name) {
    init {
        xfermode = PorterDuffXfermode(mode)
    }
}
