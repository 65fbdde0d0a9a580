package judi.com.kottlinbase.ui

import judi.com.kottlinbase.Callback

interface BaseView {
    fun showProgress()
    fun hideProgress()
    /**
     * Runs execute off the main thread, then onComplete on it.
     */
    fun runTask(task: Callback<Any>)
}
