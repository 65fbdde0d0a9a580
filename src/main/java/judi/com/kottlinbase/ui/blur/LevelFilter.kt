/*
 * Wraps any shader given by its resource id and sets one float uniform named level from the
 * constructor value on every draw, after onInit resolves its location.
 */
package judi.com.kottlinbase.ui.blur

import android.content.Context
import android.opengl.GLES20

class LevelFilter(context: Context, shaderId: Int, private val level: Float) : BlurFilter(context, shaderId) {

    private var levelLocation: Int = 0

    override fun onInit() {
        super.onInit()
        levelLocation = GLES20.glGetUniformLocation(program, "level")
    }

    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        setFloat(levelLocation, level)
    }
}
