/*
 * Drives the direction_blur shader with a direction vector, size, fading, sample count and layer
 * index, all fixed at construction. onInit resolves the five uniform locations and onDrawArraysPre
 * sends the values on every draw, so onInit has to run first.
 */
package judi.com.kottlinbase.ui.blur

import android.content.Context
import android.opengl.GLES20
import com.judi.deppereditor.R

class DirectionalBlurFilter(context: Context, private val direction: FloatArray,
                            private val fading: Float, private val samples: Int,
                            private val size: Float, private val layer: Int)
    : BlurFilter(context, R.raw.direction_blur) {

    /**
     * Each location stays 0 until onInit runs, and glGetUniformLocation returns -1 for a name the
     * shader does not declare.
     */
    private var directionLocation: Int = 0
    private var sizeLocation: Int = 0
    private var samplesLocation: Int = 0
    private var fadingLocation: Int = 0
    private var layerLocation: Int = 0

    override fun onInit() {
        super.onInit()
        directionLocation = GLES20.glGetUniformLocation(program, "direction")
        sizeLocation = GLES20.glGetUniformLocation(program, "size")
        samplesLocation = GLES20.glGetUniformLocation(program, "samples")
        fadingLocation = GLES20.glGetUniformLocation(program, "fading")
        layerLocation = GLES20.glGetUniformLocation(program, "layer")

    }

    /**
     * Uniforms are sent after super.onDrawArraysPre on every frame, using constructor values only.
     */
    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        setFloatArray(directionLocation, direction)
        setFloat(sizeLocation, size)
        setInteger(samplesLocation, samples)
        setFloat(fadingLocation, fading)
        // The group filters in this package pass 0 for their first pass and 1 for their second.
        setInteger(layerLocation, layer)
    }
}
