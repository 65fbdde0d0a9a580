/*
 * Runs the launch screen. On start it hands old-folder cleanup and guide-image preloading to their
 * own threads, sets up remote config, then animates the progress bar from 0 to its maximum over
 * five seconds. When the animation ends it offers an open ad and, only if none was shown, opens
 * the home screen in a fresh task; onDismissed opens home the same way. Nothing waits for the
 * cleanup, the preload or the config fetch, so home can open before they finish.
 */
package judi.com.kottlinbase.ui.splash

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.widget.ProgressBar
import app.settings.AppPrefs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.judi.deppereditor.R
import java.io.File
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.ui.BaseActivity
import judi.com.kottlinbase.ui.Presenter
import judi.com.kottlinbase.ui.base.GuideDialog
import judi.com.kottlinbase.ui.home.HomeActivity

/**
 * Shows a progress bar for a few seconds while old detector folders are cleaned,
 * guide images are preloaded and remote config is set up, then opens the home screen.
 */
class SplashActivity : BaseActivity<Presenter<*>>() {

    /**
     * Deletes folders in [projectDir] whose name is a timestamp older than one day.
     */
    class CacheCleanThread(private val projectDir: File) : Thread() {
        override fun run() {
            super.run()
            // A missing folder means nothing to clean; listFiles can still return null, which the
            // safe call turns into no work.
            if (projectDir.exists()) {
                projectDir.listFiles()?.forEach {
                    if (it.isDirectory) {
                        try {
                            val currentTimestamp = System.currentTimeMillis()
                            // Folder names must be epoch milliseconds; a non-numeric name makes
                            // toLong throw, the empty catch skips that folder and the loop goes
                            // on.
                            val fileTimestamp = it.nameWithoutExtension.toLong()
                            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; a folder named 1000
                            // is deleted once the clock passes 86,401,000.
                            if (currentTimestamp - fileTimestamp > 1000 * 60 * 60 * 24) {
                                it.deleteRecursively()
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    private fun configureRemoteConfig() {
        val remoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            // A fetch within 86,400 s (one day) of the last successful one uses cached values, and
            // a fetch running past 4 s gives up.
            minimumFetchIntervalInSeconds = 60 * 60 * 24
            fetchTimeoutInSeconds = 4
        }

        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // The settings, defaults and fetch calls are asynchronous and not awaited, so fetched
        // values become active whenever the fetch completes.
        remoteConfig.fetchAndActivate()
    }

    private fun preloadImages(activity: SplashActivity) {
        // Both guide images go into Glide's disk cache ahead of time, so the guide dialogs can
        // load them from cache later.
        Glide.with(activity).asBitmap().load(GuideDialog.getGuideUrl(GuideDialog.stickerType)).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).preload()
        Glide.with(activity).asBitmap().load(GuideDialog.getGuideUrl(GuideDialog.pickPhotoType)).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).preload()
    }

    override val layoutId: Int
        get() = R.layout.activity_spash

    override fun initView() {
        AppPrefs.getInstance().setRateAskAtIfUnset(System.currentTimeMillis())
        // Cleanup runs on its own thread so deleting files does not hold up initView.
        CacheCleanThread(File(filesDir, "detector")).start()
        val activity = this
        Thread { preloadImages(activity) }.start()
        configureRemoteConfig()
        val progressBar = findViewById<ProgressBar>(ViewIds.progressBar)
        // Each frame's value goes to updateProgress, so the bar reaches its maximum when
        // onAnimationEnd runs.
        val progressAnimator = ValueAnimator.ofInt(0, progressBar.max)
        progressAnimator.duration = 5000
        progressAnimator.addUpdateListener {
            updateProgress(
                activity,
                it
            )
        }
        progressAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // If the activity is already finishing, for example because the user left during
                // the five seconds, neither the ad nor home is started.
                if (!isFinishing) {
                    // showOpenAd reports whether an ad was shown; when it returns true, nothing is
                    // started here.
                    val showed = adsInteractor!!.showOpenAd(activity, true)
                    if (!showed) {
                        // NEW_TASK with CLEAR_TASK replaces the whole task, so going back from
                        // home does not return to the splash.
                        startActivity(
                            Intent(
                                activity, HomeActivity::class.java
                            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) })
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

        })
        progressAnimator.start()
    }

    private fun updateProgress(activity: SplashActivity, animation: ValueAnimator) {
        // The bar is looked up again on every frame rather than kept in a field.
        val progressBar = activity.findViewById<ProgressBar>(ViewIds.progressBar)
        progressBar.progress = animation.animatedValue as Int
    }

    override fun createPresenter(): Presenter<*>? = null

    /**
     * Opens home in a cleared task whatever isShown holds, the same way as the no-ad branch of
     * onAnimationEnd.
     */
    override fun onDismissed(isShown: Boolean) {
        startActivity(
            Intent(this, HomeActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        )
    }

}
