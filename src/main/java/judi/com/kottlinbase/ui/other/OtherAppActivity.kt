/*
 * Shows the activity_other_app layout as a plain screen that builds no presenter and does no view
 * setup of its own.
 */
package judi.com.kottlinbase.ui.other

import com.judi.deppereditor.R
import judi.com.kottlinbase.ui.BaseActivity
import judi.com.kottlinbase.ui.Presenter

class OtherAppActivity : BaseActivity<Presenter<*>>() {
    override val layoutId = R.layout.activity_other_app

    override fun initView() {

    }

    override fun createPresenter(): Presenter<*>? = null
}
