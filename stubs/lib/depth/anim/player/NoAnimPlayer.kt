// Stand-in for the depth animation player library (lib.depth.anim.player); not the original.
package lib.depth.anim.player

/**
 * Keeps the layers still; its cycle is one frame.
 */
class NoAnimPlayer : AnimPlayer(0f) {
    override fun motion(t: Float) = floatArrayOf(0f, 0f, 0f)
}
