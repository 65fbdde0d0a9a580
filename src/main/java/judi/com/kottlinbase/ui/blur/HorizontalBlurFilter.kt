/*
 * Blurs along x in two chained directional passes, first toward +x and then toward -x, with 16
 * samples each.
 */
package judi.com.kottlinbase.ui.blur

import android.content.Context
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

class HorizontalBlurFilter(context: Context, fading: Float, size: Float) : GPUImageFilterGroup(listOf(
        DirectionalBlurFilter(context, floatArrayOf(1f, 0f), fading, 16, size, 0),
        DirectionalBlurFilter(context, floatArrayOf(-1f, 0f), fading, 16, size, 1)
))
