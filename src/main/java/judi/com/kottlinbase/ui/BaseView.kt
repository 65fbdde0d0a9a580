/*
 * Contract for showing progress and running background tasks.
 */
package judi.com.kottlinbase.ui

import judi.com.kottlinbase.Callback

interface BaseView {
    fun showProgress()
    fun hideProgress()
    fun <T : Any> runTask(task: Callback<T>)
}
