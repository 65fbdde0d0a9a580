/*
 * Runs the circle_blur shader with two fixed float uniforms, size and fading. onInit looks up
 * their locations once the program exists, and onDrawArraysPre sends the constructor values before
 * each draw.
 */
package judi.com.kottlinbase.ui.blur

import android.content.Context
import android.opengl.GLES20
import com.judi.deppereditor.R

class CircleBlurFilter(context: Context, private val size: Float, private val fading: Float)
    : BlurFilter(context, R.raw.circle_blur) {

    private var sizeLocation: Int = 0
    private var fadingLocation: Int = 0

    override fun onInit() {
        super.onInit()
        sizeLocation = GLES20.glGetUniformLocation(program, "size")
        fadingLocation = GLES20.glGetUniformLocation(program, "fading")
    }

    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        setFloat(sizeLocation, size)
        setFloat(fadingLocation, fading)
    }
}
