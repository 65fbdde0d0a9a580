/*
 * A base fragment that inflates layoutId and then hands the created view to setupView. It keeps
 * the host activity as removerView when the activity implements RemoverView. It also builds
 * non-dismissible guide overlays around a target view.
 */
package app.ui.base

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import guide.showcase.view.GuideView
import guide.showcase.view.listener.GuideListener

abstract class BaseFragment : Fragment() {

    /**
     * Set by onAttach or onCreate, whichever first finds a RemoverView host; never cleared.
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
        // Runs after inflation, so subclasses can look up child views; arguments may be null.
        setupView(view, arguments, savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (removerView == null && activity is RemoverView) {
            removerView = activity
        }
    }

    /**
     * Centered title and no listener.
     */
    fun showCenteredMessage(view: View, msg: String): GuideView {
        return showCustomMessage(view, msg, Gravity.CENTER, null)
    }

    fun showCustomMessage(
        target: View,
        msg: String,
        gravity: Int,
        callback: GuideListener?,
    ): GuideView {
        // requireActivity throws when the fragment is not attached.
        val activity = requireActivity()
        val guideBuilder = GuideView.Builder(activity)
            .setTarget(target)
            .setTitle(msg)
            .setTitleGravity(gravity)
            .setDismissible(false)
            .setDelay(300)
        // A null callback skips the call to setGuideListener.
        if (callback == null) {
            return guideBuilder.build()
        }
        return guideBuilder.setGuideListener(callback).build()
    }

}
