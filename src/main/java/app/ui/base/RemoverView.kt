package app.ui.base

import jp.co.cyberagent.android.gpuimage.b_2

/**
 * Implemented by the host activity, which BaseFragment picks up in onCreate and onAttach.
 */
interface RemoverView {

    val gpuImage: b_2?

    fun onRemoveStart()

    fun onRemoveFinish()

    fun onRemoveCancel()

    fun onRemoveError()

    fun onImageSaved(path: String?)
}
