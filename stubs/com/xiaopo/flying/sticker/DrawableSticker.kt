// Stand-in for the sticker view library (com.xiaopo.flying.sticker); not the original.
package com.xiaopo.flying.sticker

import android.graphics.Xfermode
import android.graphics.drawable.Drawable

/**
 * A named layer of a StickerView. align is a set of bits: 2 top, 4 left, 8 right, 16 bottom; an
 * axis with neither of its bits is centred (1 centres both). fillType: 0 the drawable's own size,
 * 1 cover the view, 2 stretch to the view, 3 fit inside the view, keeping the aspect for 1 and 3.
 */
open class DrawableSticker(internal val drawable: Drawable?, internal val align: Int, internal val fillType: Int, internal val name: String) {
    // How the layer is composed over the layers below it; BitmapSticker and GifSticker set it, null
    // draws it over.
    internal var xfermode: Xfermode? = null
    internal var parallax = 0f
    internal var static = false
    internal var alpha = 255
    // Set by StickerView.addTopSticker: the layer stays above every other one.
    internal var top = false

    /**
     * How far the layer moves when the players animate the view, -1..1: 0 keeps it still, a
     * negative value moves it the other way.
     */
    fun setParallax(parallax: Float) {
        this.parallax = parallax
    }

    /**
     * A static layer is part of the picture rather than a sticker to move by hand. This stand-in
     * moves no layer by touch, so it only keeps the flag.
     */
    fun setStatic(static: Boolean) {
        this.static = static
    }

    /**
     * Opacity, 0..255.
     */
    fun setAlpha(alpha: Int) {
        this.alpha = alpha
    }
}
