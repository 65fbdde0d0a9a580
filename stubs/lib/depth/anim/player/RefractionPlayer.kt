// Stand-in for the depth animation player library (lib.depth.anim.player); not the original.
package lib.depth.anim.player

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Makes the layers breathe, each by its parallax: a zoom of up to 4% with a small up and down
 * shift, over 2 seconds.
 */
class RefractionPlayer : AnimPlayer(2f) {
    override fun motion(t: Float) =
        floatArrayOf(0f, 0.01f * sin(2 * PI * t).toFloat(), 0.02f * (1 - cos(2 * PI * t)).toFloat())
}
