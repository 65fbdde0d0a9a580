/*
 * Base fragment that inflates getLayoutId and creates an optional presenter in onCreate. Once the
 * view exists, it passes the presenter the arguments and saved state before initViews runs, and it
 * hands progress and background work to the hosting activity.
 */
package judi.com.kottlinbase.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import judi.com.kottlinbase.Callback

abstract class BaseFragment<P: Presenter<*>>: Fragment(), BaseView {

    private var host: BaseView? = null
    private var presenter:P? = null

    @LayoutRes
    abstract fun getLayoutId():Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must implement BaseView; otherwise host stays null and runTask,
        // showProgress and hideProgress throw on !!.
        if (activity is BaseView) host = activity as BaseView
        presenter = createPresenter()
    }

    override fun <T : Any> runTask(task: Callback<T>) {
        host!!.runTask(task)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    abstract fun createPresenter():P?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every view creation, so one fragment instance can call handleCreate more
        // than once on the same presenter.
        presenter?.handleCreate(arguments, savedInstanceState)
        initViews(view, arguments, savedInstanceState)
    }

    abstract fun initViews(contentView: View, arguments: Bundle?, savedInstanceState: Bundle?)

      override fun showProgress() {
        host!!.showProgress()
    }

    override fun hideProgress() {
        host!!.hideProgress()
    }
}
