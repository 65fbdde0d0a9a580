/*
 * Base class for the material tabs: it takes the host activity as its MaterialView listener in
 * onAttach, or in onCreate if the listener is still null, so the host must implement MaterialView.
 * It has no presenter of its own.
 */
package judi.com.kottlinbase.ui.material

import android.content.Context
import android.os.Bundle
import judi.com.kottlinbase.ui.BaseFragment
import judi.com.kottlinbase.ui.Presenter

abstract class MaterialFragment : BaseFragment<Presenter<*>>() {
    var listener: MaterialView? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (listener == null) {
            listener = activity as MaterialView
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) {
            listener = activity as MaterialView
        }
    }

    override fun createPresenter(): Presenter<*>? {
        return null
    }

}
