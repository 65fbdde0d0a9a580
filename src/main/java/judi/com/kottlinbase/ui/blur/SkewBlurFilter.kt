/*
 * Chains two directional passes along the diagonal vectors (1, 0.5) and then (-1, -0.57), each
 * with 16 samples and the same fading and size.
 */
package judi.com.kottlinbase.ui.blur

import android.content.Context
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

class SkewBlurFilter(context: Context, fading: Float, size: Float) : GPUImageFilterGroup() {
    init {
        addFilter( DirectionalBlurFilter(context, floatArrayOf(1f, 0.5f), fading, 16, size, 0))
        addFilter( DirectionalBlurFilter(context, floatArrayOf(-1f, -0.57f), fading, 16, size, 1))
    }
}
