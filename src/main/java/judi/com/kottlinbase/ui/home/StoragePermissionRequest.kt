package judi.com.kottlinbase.ui.home

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import l.a.a_2

/**
 * The WeakReference keeps this request from holding the activity alive. If the activity is gone, a
 * does nothing.
 */
class StoragePermissionRequest(target: HomeActivity) : a_2 {
    private val activityRef = WeakReference<HomeActivity>(target)

    override fun a() {
        activityRef.get()?.let {
            ActivityCompat.requestPermissions(it, getPermissions(), getRequestCode())
        }
    }
}
