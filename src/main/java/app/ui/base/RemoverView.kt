/*
 * Host callbacks for a removal's start, finish, cancel, error and saved image.
 */
package app.ui.base

import jp.co.cyberagent.android.gpuimage.GPUImage

interface RemoverView {

    val gpuImage: GPUImage?

    fun onRemoveStart()

    fun onRemoveFinish()

    fun onRemoveCancel()

    fun onRemoveError()

    fun onImageSaved(path: String?)
}
