package judi.com.kottlinbase.ui.blur

import android.content.Context
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import judi.com.kottlinbase.utils.FileUtils

/**
 * A filter whose fragment shader is the text of a raw resource, over the plain vertex shader.
 */
open class BlurFilter(context: Context, rawShaderId: Int)
    : GPUImageFilter(NO_FILTER_VERTEX_SHADER, FileUtils.readFileFromRawDirectory(context, rawShaderId))
