package app.ui.base

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import i.a.a.b_2

/**
 * Subclasses supply layoutId and bind views in setupView, which onViewCreated calls.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Taken from the host activity if it implements RemoverView, and never cleared by this class.
     */
    var removerView: RemoverView? = null
        private set


    @get:LayoutRes
    abstract val layoutId: Int

    abstract fun setupView(view: View, arguments: Bundle?, savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity
        if (removerView == null && activity is RemoverView) {
            removerView = activity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view, arguments, savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (removerView == null && activity is RemoverView) {
            removerView = activity
        }
    }

    fun showCenteredMessage(view: View, msg: String): b_2 {
        return showCustomMessage(view, msg, Gravity.CENTER, null)
    }

    fun showCustomMessage(
        target: View,
        msg: String,
        gravity: Int,
        callback: i.a.a.j.b_2?,
    ): b_2 {
        // Throws IllegalStateException when the fragment is not attached to an activity.
        val activity = requireActivity()
        val toastBuilder = b_2.a_2(activity)
            .d(target)
            .g(msg)
            .h(gravity)
            .c(false)
            .e(300)
        // A null callback skips the call to b.
        if (callback == null) {
            return toastBuilder.a()
        }
        return toastBuilder.b(callback).a()
    }

}
