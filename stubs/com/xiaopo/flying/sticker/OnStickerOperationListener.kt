// Stand-in for the sticker view library (com.xiaopo.flying.sticker); not the original.
package com.xiaopo.flying.sticker

/**
 * Listener of a StickerView, set with setOnStickerOperationListener().
 */
interface OnStickerOperationListener {
    /**
     * The view has its size for the first time, so layers can be placed.
     */
    fun onReady()

    /**
     * The layers were added, removed or reordered.
     */
    fun onStickersChanged() {}
}
