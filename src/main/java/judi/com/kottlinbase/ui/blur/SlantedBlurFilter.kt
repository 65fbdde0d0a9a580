/*
 * Chains a vertical directional pass with a second pass along (1, 0.5), both with 16 samples and
 * the same fading and size.
 */
package judi.com.kottlinbase.ui.blur

import android.content.Context
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

class SlantedBlurFilter(context: Context, fading: Float, size: Float) : GPUImageFilterGroup(listOf(
        DirectionalBlurFilter(context, floatArrayOf(0f, 1f), fading, 16, size, 0),
        DirectionalBlurFilter(context, floatArrayOf(1f, 0.5f), fading, 16, size, 1)
))
