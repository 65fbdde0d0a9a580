/*
 * Blurs along y in two chained directional passes, toward +y and then toward -y, each with 16
 * samples and the same fading and size.
 */
package judi.com.kottlinbase.ui.blur

import android.content.Context
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

class VerticalBlurFilter(context: Context, fading: Float, size: Float) : GPUImageFilterGroup(listOf(
        DirectionalBlurFilter(context, floatArrayOf(0f, 1f), fading, 16, size, 0),
        DirectionalBlurFilter(context, floatArrayOf(0f, -1f), fading, 16, size, 1)))
