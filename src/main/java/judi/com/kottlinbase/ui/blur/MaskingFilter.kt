package judi.com.kottlinbase.ui.blur

import android.content.Context
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter
import judi.com.kottlinbase.utils.FileUtils

/**
 * A two-input filter whose fragment shader is the text of a raw resource; setBitmap gives the
 * second image.
 */
class MaskingFilter(context: Context, rawShaderId: Int)
    : GPUImageTwoInputFilter(FileUtils.readFileFromRawDirectory(context, rawShaderId))
