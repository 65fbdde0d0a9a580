package judi.com.kottlinbase.ui.home

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

/**
 * The WeakReference keeps this request from holding the activity alive. If the activity is gone,
 * proceed does nothing.
 */
class StoragePermissionRequest(target: HomeActivity) : PermissionRequest {
    private val activityRef = WeakReference<HomeActivity>(target)

    override fun proceed() {
        activityRef.get()?.let {
            ActivityCompat.requestPermissions(it, getPermissions(), getRequestCode())
        }
    }

    override fun cancel() {}
}
