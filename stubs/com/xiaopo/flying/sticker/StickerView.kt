// Stand-in for the sticker view library (com.xiaopo.flying.sticker); not the original.
package com.xiaopo.flying.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws named layers (DrawableSticker) bottom to top, each placed by its align and fill type, with
 * its opacity, blend mode and, while an animation player runs, its parallax motion.
 */
class StickerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val layers = mutableListOf<DrawableSticker>()
    private val layerPaint = Paint()
    private var listener: OnStickerOperationListener? = null
    private var laidOut = false
    private var selected: String? = null
    private var ratio = 0f
    private var amplitude = 50
    private var playing = true
    // Set by the animation players through move(): the shift of a layer of parallax 1 at
    // amplitude 100, as shares of the view's width and height, and its zoom.
    private var moveX = 0f
    private var moveY = 0f
    private var zoom = 0f

    /**
     * Only drawing is set up: this view takes no touch, whereas the library's StickerView lets the
     * user drag, scale and rotate stickers.
     */
    init {
        setWillNotDraw(false)
    }

    fun setOnStickerOperationListener(listener: OnStickerOperationListener) {
        this.listener = listener
    }

    /**
     * Adds the layer under the top ones, or puts it in place of the layer of the same name.
     */
    fun addSticker(layer: DrawableSticker) = put(layer, null)

    /**
     * Adds the layer above every other one, where it stays (the watermark).
     */
    fun addTopSticker(layer: DrawableSticker) {
        layer.top = true
        put(layer, null)
    }

    /**
     * Adds the layer right below the layer named below, or at the bottom when there is none. A
     * layer of the same name is replaced in place.
     */
    fun addStickerBelow(layer: DrawableSticker, below: String) = put(layer, below)

    /**
     * Layers are matched by name here; the library's addSticker always adds a new sticker and
     * never replaces one.
     */
    private fun put(layer: DrawableSticker, below: String?) {
        val old = layers.indexOfFirst { it.name == layer.name }
        if (old >= 0) {
            release(layers[old])
            layers[old] = layer
        } else if (below != null) {
            layers.add(max(0, layers.indexOfFirst { it.name == below }), layer)
        } else {
            val firstTop = layers.indexOfFirst { it.top && !layer.top }
            layers.add(if (firstTop < 0) layers.size else firstTop, layer)
        }
        layer.drawable?.callback = this
        if (playing) (layer.drawable as? Animatable)?.start()
        changed()
    }

    /**
     * Orders the layers as names lists them; layers not in names follow, top ones stay on top.
     */
    fun orderStickers(names: List<String>) {
        val ordered = layers.sortedBy {
            if (it.top) Int.MAX_VALUE else names.indexOf(it.name).let { i -> if (i < 0) names.size else i }
        }
        layers.clear()
        layers.addAll(ordered)
        changed()
    }

    fun removeSticker(name: String) = remove { it.name == name }

    fun removeStickersByPrefix(prefix: String) = remove { it.name.startsWith(prefix) }

    private fun remove(match: (DrawableSticker) -> Boolean) {
        layers.filter(match).forEach { release(it) }
        layers.removeAll(match)
        changed()
    }

    private fun release(layer: DrawableSticker) {
        (layer.drawable as? Animatable)?.stop()
        layer.drawable?.callback = null
    }

    private fun changed() {
        listener?.onStickersChanged()
        invalidate()
    }

    /**
     * Selects the layer of that name for setSelectedOpacity(); false when there is none.
     */
    fun selectSticker(name: String): Boolean {
        selected = name
        return layers.any { it.name == name }
    }

    /**
     * Opacity of the selected layer, level 0..100.
     */
    fun setSelectedOpacity(level: Int) {
        layers.find { it.name == selected }?.setAlpha(level * 255 / 100)
        invalidate()
    }

    /**
     * Strength of the animation, 0..100: how far the layers move.
     */
    fun setAmplitude(amplitude: Int) {
        this.amplitude = amplitude
    }

    /**
     * Redraws the layers, e.g. with a new amplitude.
     */
    fun redraw() {
        invalidate()
    }

    /**
     * The view's picture at its own size.
     */
    fun createBitmap(): Bitmap = createBitmap(width, height)

    /**
     * The view's picture scaled to w x h.
     */
    fun createBitmap(w: Int, h: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (width > 0 && height > 0) {
            canvas.scale(w / width.toFloat(), h / height.toFloat())
            drawLayers(canvas, width, height)
        } else {
            drawLayers(canvas, w, h)
        }
        return bitmap
    }

    /**
     * pauseGifs pauses the GIF layers, resumeGifs resumes them.
     */
    fun pauseGifs() {
        playing = false
        layers.forEach { (it.drawable as? Animatable)?.stop() }
    }

    fun resumeGifs() {
        playing = true
        layers.forEach { (it.drawable as? Animatable)?.start() }
    }

    /**
     * Width / height the view keeps inside the space it is given.
     */
    fun setRatio(ratio: Float) {
        this.ratio = ratio
    }

    // The players' side: see the fields above.
    internal fun move(x: Float, y: Float, zoom: Float) {
        moveX = x
        moveY = y
        this.zoom = zoom
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var w = MeasureSpec.getSize(widthMeasureSpec)
        var h = MeasureSpec.getSize(heightMeasureSpec)
        if (ratio > 0 && w > 0 && h > 0) {
            if (w > h * ratio) w = (h * ratio).roundToInt() else h = (w / ratio).roundToInt()
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!laidOut && w > 0 && h > 0) {
            laidOut = true
            listener?.onReady()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawLayers(canvas, width, height)
    }

    // GIF layers ask the view to redraw them on each new frame.
    override fun verifyDrawable(who: Drawable): Boolean =
        layers.any { it.drawable === who } || super.verifyDrawable(who)

    private fun drawLayers(canvas: Canvas, w: Int, h: Int) {
        for (layer in layers) {
            val drawable = layer.drawable ?: continue
            drawable.bounds = place(layer, drawable, w, h)
            val p = layer.parallax * amplitude / 100f
            val dx = p * moveX * w
            val dy = p * moveY * h
            // A moved layer grows so that its edges stay out of sight.
            val scale = 1 + abs(p) * zoom + 2 * max(abs(dx) / w, abs(dy) / h)
            layerPaint.alpha = layer.alpha
            layerPaint.xfermode = layer.xfermode
            val count = canvas.saveLayer(null, layerPaint)
            canvas.translate(dx, dy)
            canvas.scale(scale, scale, drawable.bounds.exactCenterX(), drawable.bounds.exactCenterY())
            drawable.draw(canvas)
            canvas.restoreToCount(count)
        }
    }

    private fun place(layer: DrawableSticker, drawable: Drawable, w: Int, h: Int): Rect {
        val iw = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth.toFloat() else w.toFloat()
        val ih = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight.toFloat() else h.toFloat()
        val scale = when (layer.fillType) {
            1 -> max(w / iw, h / ih)
            3 -> min(w / iw, h / ih)
            else -> 1f
        }
        val dw = if (layer.fillType == 2) w.toFloat() else iw * scale
        val dh = if (layer.fillType == 2) h.toFloat() else ih * scale
        val x = when {
            layer.align and LEFT != 0 -> 0f
            layer.align and RIGHT != 0 -> w - dw
            else -> (w - dw) / 2
        }
        val y = when {
            layer.align and TOP != 0 -> 0f
            layer.align and BOTTOM != 0 -> h - dh
            else -> (h - dh) / 2
        }
        return Rect(x.roundToInt(), y.roundToInt(), (x + dw).roundToInt(), (y + dh).roundToInt())
    }

    private companion object {
        const val TOP = 2
        const val LEFT = 4
        const val RIGHT = 8
        const val BOTTOM = 16
    }
}
