/*
 * Base for the app's activities: onCreate wires a layout, a progress dialog, an optional presenter
 * and the shared ads interactor, and onStart registers this activity as the ads dismiss callback.
 * Subclasses supply layoutId, createPresenter and initView, and the base forwards creation data
 * and activity results to the presenter when there is one. runTask runs Callback work on the
 * RxJava io scheduler and delivers the result on the main thread. showProgress, hideProgress and
 * showMessage share one ProgressDialog, and getImagePaths lists media in a named folder as URI
 * strings.
 */
package judi.com.kottlinbase.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.ads.waterfall.AdDismissCallback
import app.ads.waterfall.AdsInteractor
import app.ads.waterfall.AdsInteractorImpl
import app.settings.AppPrefs
import com.google.android.material.snackbar.Snackbar
import com.judi.deppereditor.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import judi.com.kottlinbase.Callback
import judi.com.kottlinbase.ui.base.ProgressDialog

/**
 * onCreate inflates layoutId, creates the progress dialog, the presenter and adsInteractor, then
 * calls initView, so subclasses may use all of these in initView.
 */
abstract class BaseActivity<P : Presenter<*>> : AppCompatActivity(),
    BaseView,
    AdDismissCallback {
    val className = this::class.java.simpleName
    private var presenter: P? = null
    /**
     * Becomes true in onPostResume and is exposed through isResumed.
     */
    private var resumed = false
    /**
     * Created in onCreate; showProgress, hideProgress and showMessage dereference it with !!, so
     * they must not run before onCreate.
     */
    private var progressDialog: ProgressDialog? = null
    private val contentView: View
        get() = findViewById<View>(android.R.id.content)


    /**
     * Returns content URIs of images whose relative path contains dir, newest DATE_ADDED first,
     * reading only the _ID column and rebuilding each URI from it.
     */
    private fun queryImagePaths(dir:String): MutableList<String> {
        val paths = mutableListOf<String>()
        // The % wildcards make LIKE a substring match, so dir "Camera" matches "DCIM/Camera/" and
        // also "Pictures/MyCamera/".
        val selectionArgument = arrayOf("%$dir%")
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.RELATIVE_PATH} like ?",
            selectionArgument,
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        ).use { cursor ->
            if (cursor?.moveToFirst() == true) {
                // A null cursor or an empty result skips the loop and leaves paths empty.
                val columnId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                do {
                    val id = cursor.getLong(columnId)
                    // Each id becomes a URI string: the external images URI followed by /42 for id
                    // 42.
                    val contentUri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString()
                    ).toString()
                    paths.add(contentUri)
                } while (cursor.moveToNext())
            }
        }
        return paths
    }

    /**
     * Same query as queryImagePaths, run against the video collection, so the results are video
     * content URIs, newest first.
     */
    private fun queryVideoPaths(dir:String): MutableList<String> {
        val paths = mutableListOf<String>()
        val selectionArgument = arrayOf("%$dir%")
        contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media._ID),
            "${MediaStore.Video.Media.RELATIVE_PATH} like ?",
            selectionArgument,
            "${MediaStore.Video.Media.DATE_ADDED} DESC"
        ).use { cursor ->
            if (cursor?.moveToFirst() == true) {
                val columnId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                do {
                    val id = cursor.getLong(columnId)
                    val contentUri = Uri.withAppendedPath(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toString()
                    ).toString()
                    paths.add(contentUri)
                } while (cursor.moveToNext())
            }
        }
        return paths
    }

    override fun showProgress() {
        // Does nothing when the dialog is already up or the activity is finishing; a failing show
        // is only logged.
        if (!progressDialog!!.isShowing && !this.isFinishing) {
            try {
                progressDialog!!.show()
            } catch (e: Exception) {
                Log.d("TAG", ": $e")
            }
        }
    }

    /**
     * Set in onCreate from the shared AdsInteractorImpl instance; onStart uses it with !!.
     */
    var adsInteractor: AdsInteractor? = null
        private set

    open fun getSimpleClassName(): String {
        return javaClass.simpleName
    }

    abstract val layoutId: Int

    /**
     * Returns URI strings for media under dir, or an empty list when nothing matches or, before Q,
     * when the folder is missing.
     */
    fun getImagePaths(dir: String): List<String> {
        // On Q and later, images come first and then videos, each group sorted newest first on its
        // own, so the list is not one merged date order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return queryImagePaths(dir).apply { this.addAll(queryVideoPaths(dir)) }
        val paths = ArrayList<String>()
        val detectorFolders = LastModifiedComparator<File>()
        // Before Q the folder is resolved under public DCIM, so dir "Camera" gives DCIM/Camera.
        val detectorDir =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), dir)
        val files = detectorDir.listFiles()
        if (detectorDir.exists() && files != null) {
            // Sorts newest first by last-modified time; a single file needs no sort.
            if (files.size > 1) files.sortWith(detectorFolders)
            for (file in files) {
                // Subdirectories are skipped, and each file becomes a FileProvider URI whose
                // authority is the package name, so a provider with that authority must be
                // declared or getUriForFile throws.
                if (file.isFile) paths.add(
                    FileProvider.getUriForFile(
                        this, packageName, file
                    ).toString()
                )
            }
        }
        return paths
    }

    /**
     * Orders newest first by swapping the arguments: files modified at 200 and 100 sort with 200
     * first. Elements are cast to File, so it only suits File arrays.
     */
    class LastModifiedComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as File).lastModified(), (o1 as File).lastModified())
        }
    }

    // Activity already has a final isResumed(), so the getter takes another JVM name.
    @get:JvmName("isActivityResumed")
    val isResumed: Boolean
        get() = resumed

    /**
     * Subclasses return false to skip ad preparation and loading in onStart.
     */
    open fun isAdsEnabled() = true

    /**
     * Opens the system app-details settings screen for this package through a package: URI.
     */
    open fun openAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    abstract fun initView()

    override fun hideProgress() {
        if (progressDialog!!.isShowing && !this.isFinishing) {
            try {
                progressDialog!!.dismiss()
            } catch (e: Exception) {
            }
        }
    }

    open fun openMarket() {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
        } else {
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
        }

        // If no app handles market: URIs, falls back to the store web page over http.
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "http://play.google.com/store/apps/details?id=$packageName"
                    )
                )
            )
        }
    }

    /**
     * True when AppPrefs reports a stored count under id; this class keeps no purchase state of
     * its own.
     */
    open fun isPurchased(id: String): Boolean {
        return AppPrefs.getInstance().hasCount(id)
    }

    /**
     * execute runs on an RxJava io thread, and onComplete receives its result on the main thread.
     */
    override fun <T : Any> runTask(task: Callback<T>) {
        Single.fromCallable(task::execute)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(task::onComplete)
    }

    open fun sendFeedback() {
        // subject is never empty here, so the check below always appends it.
        val subject = "[$packageName] - Feedback"
        val message = getString(R.string.write_problems_suggestions)
        // Builds a mailto URI with an encoded body and subject, such as
        // mailto:<address>?body=...&subject=%5Bpkg%5D%20-%20Feedback.
        var email = "mailto:" + getString(R.string.email_address) + "?body=" + Uri.encode(message)
        if (!TextUtils.isEmpty(subject)) email += "&subject=" + Uri.encode(subject)
        val gmail = Intent(Intent.ACTION_SENDTO)
        gmail.data = Uri.parse(email)
        startActivity(Intent.createChooser(gmail, getString(R.string.send_email)))
    }

    open fun restartApp() {
        // Needs a launcher intent for this package, or !! throws; CLEAR_TOP relaunches the entry
        // activity over the existing ones.
        baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)!!.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(this)
        }
    }

    open fun showMessage(msg: String) {
        // Uses the progress dialog as a message box: shows it if hidden, then sets its text; any
        // failure is ignored.
        if (!this.isFinishing) {
            try {
                if (!this.progressDialog!!.isShowing) this.progressDialog!!.show()
                if (progressDialog != null) progressDialog!!.setProgressMessage(msg)
            } catch (e: Exception) {
            }
        }
    }

    open fun showSnackbar(message: String) {
        Snackbar.make(contentView, message, Snackbar.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results to the presenter after the framework has handled them; with no presenter
        // they go no further.
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        progressDialog = ProgressDialog(this)
        // createPresenter may return null, in which case create and result forwarding are skipped.
        presenter = createPresenter()
        presenter?.handleCreate(this.intent?.extras, savedInstanceState)
        adsInteractor = AdsInteractorImpl.requireInstance()
        // The loading dialog is prepared here and again in onStart when ads are enabled.
        adsInteractor!!.prepareLoadingDialog(this)
        this.initView()
    }

    abstract fun createPresenter(): P?

    override fun onPostResume() {
        super.onPostResume()
        resumed = true
    }

    override fun onStart() {
        super.onStart()
        // The callback is registered under the simple class name on every start. Ads are
        // initialised and loaded when isAdsEnabled returns true, which is the default.
        adsInteractor!!.setCallback(getSimpleClassName(), this)
        if (this.isAdsEnabled()) {
            adsInteractor!!.prepareLoadingDialog(this)
            adsInteractor!!.loadAds()
        }
    }

    open fun showKeyboard(focusView: View) {
        focusView.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the keyboard state, so calling this while the keyboard is already
        // shown can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * No-op default for the ads dismiss callback; subclasses override it to react.
     */
    override fun onDismissed(dismissed: Boolean) {}
}
