/*
 * Runs the storage permission flow for HomeActivity as extension functions:
 * requestStoragePermission starts it, and the activity's permission-result callback must pass its
 * code and results to handlePermissionResult, which opens the image picker once both read and
 * write storage are granted.
 */
package judi.com.kottlinbase.ui.home

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * Shared by both request paths and matched in handlePermissionResult.
 */
private const val REQUEST_CODE = 0

/**
 * Read and write are requested together, and verifyPermissions needs every one of them granted.
 */
private val PERMISSIONS = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun getPermissions() = PERMISSIONS

fun getRequestCode() = REQUEST_CODE

/**
 * Results with any other request code are ignored. A denial when
 * shouldShowRequestPermissionRationale returns true shows nothing, so the user can try again.
 */
fun HomeActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_CODE -> {
            // verifyPermissions is false for an empty grantResults, as when the request is
            // interrupted, so that case falls through to the denial branch.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // PERMISSION_GRANTED
                openImagePicker()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSIONS)) {
                // PERMISSION_DENIED_NEVER_ASK
                showPermissionDeniedMessage()
            }
        }
    }
}

/**
 * Every path either opens the picker or makes a request whose result reaches
 * handlePermissionResult.
 */
fun HomeActivity.requestStoragePermission() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSIONS)) {
        // Always check for permission (even if permission has already been granted)
        // since the user can revoke permissions at any time through Settings
        openImagePicker()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSIONS)) {
        // Rationale case: proceed with the request.
        proceedPermissionRequest(StoragePermissionRequest(this))
    } else {
        // Request the permissions directly.
        ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE)
    }
}
