/*
 * Chains two passes of the directional blur shader, first along y and then along x, with shared
 * fading and size and 16 samples each.
 */
package judi.com.kottlinbase.ui.blur

import android.content.Context
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

class CrossBlurFilter(context: Context, fading: Float, size: Float) : GPUImageFilterGroup() {
    init {
        addFilter(DirectionalBlurFilter(context, floatArrayOf(0f, 1f), fading, 16, size, 0))
        addFilter(DirectionalBlurFilter(context, floatArrayOf(1f, 0f), fading, 16, size, 1))
    }
}
