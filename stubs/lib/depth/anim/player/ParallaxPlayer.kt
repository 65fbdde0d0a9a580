// Stand-in for the depth animation player library (lib.depth.anim.player); not the original.
package lib.depth.anim.player

import kotlin.math.PI
import kotlin.math.sin

/**
 * Sways the layers left and right, each by its parallax (up to 5% of the width), over 2 seconds.
 */
class ParallaxPlayer : AnimPlayer(2f) {
    override fun motion(t: Float) = floatArrayOf(0.05f * sin(2 * PI * t).toFloat(), 0f, 0f)
}
