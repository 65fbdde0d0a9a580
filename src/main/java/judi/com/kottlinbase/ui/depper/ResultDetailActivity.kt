/*
 * Shows one result, named by the "arg_uri" extra, either as an image loaded with Glide or as a
 * looping video, chosen by the MIME type the content resolver reports. The back key runs a set
 * order: it closes an open rate panel first, else it shows that panel when preferences ask for a
 * rating, else it tries an interstitial ad, else it leaves. The rate callbacks clear the stored
 * ask time, hide the panel and open the market or feedback. Dismissing the rate view finishes the
 * activity, and sharing reads the URI that initView stored.
 */
package judi.com.kottlinbase.ui.depper

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView
import app.media.util.MimeTypeUtils
import app.settings.AppPrefs
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import com.mobileteam.ratemodule.RateView
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.ui.BaseActivity
import judi.com.kottlinbase.ui.Presenter

class ResultDetailActivity : BaseActivity<Presenter<*>>(), RateView.RateListener {

    public override fun initView() {
        if (intent != null && intent.hasExtra("arg_uri")) {
            videoUri = Uri.parse(intent.getStringExtra("arg_uri"))
        }
        // Without the extra, videoUri stays null and the screen closes after an error toast, so no
        // later code sees a null URI.
        if (videoUri == null) {
            Toast.makeText(this, R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
            finish()
            return

        }

        // Any type not reported as an image, including an unknown one, goes to the video branch.
        if (MimeTypeUtils.isImage(contentResolver.getType(videoUri!!))) {
            findViewById<ImageView>(ViewIds.imageResult).visibility = View.VISIBLE
            findViewById<VideoView>(ViewIds.videoResult).visibility = View.GONE
            Glide.with(this).load(videoUri!!).into(findViewById<ImageView>(ViewIds.imageResult))
        } else {
            findViewById<ImageView>(ViewIds.imageResult).visibility = View.GONE
            findViewById<VideoView>(ViewIds.videoResult).visibility = View.VISIBLE
            findViewById<VideoView>(ViewIds.videoResult).setVideoURI(videoUri)

            // Looping is set on the prepared MediaPlayer, and playback starts only once
            // preparation is done.
            findViewById<VideoView>(ViewIds.videoResult).setOnPreparedListener { mediaPlayer ->
                mediaPlayer.isLooping = true
                findViewById<VideoView>(ViewIds.videoResult).start()
            }
        }

    }

    override val layoutId = R.layout.activity_result_detail

    override fun createPresenter(): Presenter<*>? {
        return null
    }

    override fun onBackPressed() {
        // A visible rate panel takes this back press, so a second press is needed to move on.
        if (findViewById<View>(ViewIds.bottomPanel).visibility == View.VISIBLE) {
            onCloseRateClick(findViewById<ImageButton>(ViewIds.btnClose))
            return
        }
        val appPrefs = AppPrefs.getInstance()
        if (appPrefs.shouldAskRate()) {
            //show a rate bar
            showBottomPanel()
            return
        }
        // When the ad call reports true, this back press is used up and the activity stays.
        if (adsInteractor!!.showInterstitial(this, 50, true)) {
            return
        }
        super.onBackPressed()
    }

    fun onCloseRateClick(view: View) {
        hideBottomPanel()
    }

    override fun onDestroy() {
        // Playback is stopped before teardown; for image results the VideoView is hidden but still
        // stopped.
        findViewById<VideoView>(ViewIds.videoResult).stopPlayback()
        super.onDestroy()
    }

    /**
     * Both rate outcomes clear the stored ask time before hiding the panel.
     */
    override fun onRateLater() {
        AppPrefs.getInstance().clearRateAskAt()
        hideBottomPanel()
        openMarket()
    }

    /**
     * The screen closes whatever the never flag holds.
     */
    override fun onDismissed(never: Boolean) {
        finish()
    }

    override fun onRateSubmitted() {
        AppPrefs.getInstance().clearRateAskAt()
        hideBottomPanel()
        sendFeedback()
    }

    private var videoUri: Uri? = null

    fun onShareClick(view: View) {
        if (videoUri == null) {
            return
        }
        // Shares the same URI, with its resolver-reported MIME type, through a chooser titled with
        // the app name.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = contentResolver.getType(videoUri!!)
        intent.putExtra(Intent.EXTRA_STREAM, videoUri)
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
    }

    private fun showBottomPanel() {
        // The current time is saved as the ask time each time the panel appears.
        AppPrefs.getInstance().setRateAskAt(System.currentTimeMillis())
        val bottomUp = AnimationUtils.loadAnimation(this,
                R.anim.slide_bottom_in)
        findViewById<View>(ViewIds.bottomPanel).visibility = View.VISIBLE
        // fillAfter keeps the panel at the animation's end position.
        bottomUp.fillAfter = true
        findViewById<View>(ViewIds.bottomPanel).startAnimation(bottomUp)
    }

    private fun hideBottomPanel() {
        val bottomDown = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out)
        bottomDown.fillAfter = true
        bottomDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // The panel goes GONE only after the slide-out ends, and not at all if the
                // activity is finishing; until then onBackPressed still sees it as visible.
                if (!isFinishing) {
                    findViewById<View>(ViewIds.bottomPanel).visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        findViewById<View>(ViewIds.bottomPanel).startAnimation(bottomDown)
    }
}
