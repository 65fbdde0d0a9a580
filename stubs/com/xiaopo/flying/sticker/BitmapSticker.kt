// Stand-in for the sticker view library (com.xiaopo.flying.sticker); not the original.
package com.xiaopo.flying.sticker

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable

/**
 * An image layer composed over the layers below it with the given blend mode (SCREEN for flares,
 * noise and textures).
 */
class BitmapSticker(drawable: BitmapDrawable, mode: PorterDuff.Mode, align: Int, fillType: Int, name: String) :
    DrawableSticker(drawable, align, fillType, name) {
    init {
        xfermode = PorterDuffXfermode(mode)
    }
}
