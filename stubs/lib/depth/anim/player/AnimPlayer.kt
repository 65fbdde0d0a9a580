// Stand-in for the depth animation player library (lib.depth.anim.player); not the original.
package lib.depth.anim.player

import android.os.Handler
import android.os.Looper
import com.xiaopo.flying.sticker.StickerView
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Moves the layers of a StickerView frame by frame along a cycle of the given seconds: for each
 * frame it gives the view the motion of a layer of parallax 1, and each layer moves by its own
 * parallax. While running it plays the cycle over and over on the main thread. setFrameRate
 * starts frame-by-frame output (video export): from frame 0, each nextFrame() moves one frame,
 * and isCompleted() turns true when a whole cycle is done; reset() plays on again.
 */
abstract class AnimPlayer(private val seconds: Float) {
    private var view: StickerView? = null
    private var frameRate = 24
    private var frame = 0
    private var running = false
    private var paused = false
    private var stepping = false
    private val handler = Handler(Looper.getMainLooper())
    private val tick = Runnable {
        frame = (frame + 1) % frames()
        show()
        schedule()
    }

    /**
     * Motion at the point t (0..1) of the cycle: x and y shift as shares of the view's size, and
     * zoom, for a layer of parallax 1 at full amplitude.
     */
    protected abstract fun motion(t: Float): FloatArray

    private fun frames() = max(1, (seconds * frameRate).roundToInt())

    private fun show() {
        val m = motion(frame / frames().toFloat())
        view?.move(m[0], m[1], m[2])
    }

    private fun schedule() {
        handler.removeCallbacks(tick)
        if (running && !paused && !stepping) handler.postDelayed(tick, 1000L / frameRate)
    }

    fun attach(view: StickerView) {
        this.view = view
        frame = 0
        running = seconds > 0
        show()
        schedule()
    }

    /**
     * Stops playing and puts the layers back at rest.
     */
    fun stop() {
        running = false
        frame = 0
        show()
        schedule()
    }

    fun release() {
        stop()
        view = null
    }

    fun isRunning() = running

    fun pause() {
        paused = true
        schedule()
    }

    fun resume() {
        paused = false
        schedule()
    }

    fun reset() {
        stepping = false
        frame = 0
        show()
        schedule()
    }

    fun setFrameRate(frameRate: Int) {
        this.frameRate = frameRate
        stepping = true
        frame = 0
        show()
        schedule()
    }

    fun nextFrame() {
        frame++
        show()
    }

    fun isCompleted() = frame >= frames()
}
