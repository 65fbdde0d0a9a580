/*
 * Receives the creation extras, saved state and activity results that its view forwards.
 */
package judi.com.kottlinbase.ui

import android.content.Intent
import android.os.Bundle

interface Presenter<V: BaseView> {

    fun handleCreate(extra: Bundle?, savedInstanceState: Bundle?)

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
