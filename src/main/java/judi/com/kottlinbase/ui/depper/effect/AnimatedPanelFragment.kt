/*
 * Base class for effect panels that swap between a main view and an option view with fade and
 * scale animations, and that keep the host activity as a DepperView. switchToOption fades the main
 * view out while the option view fades in and widens from 70% to full width; switchToMain does the
 * reverse. The two listeners change visibility at the start and end of each swap, so the view
 * being shown is visible before its alpha starts to climb. Subclasses override onBackPressed to
 * take the back press, and createPresenter returns null, so these panels have no presenter.
 */
package judi.com.kottlinbase.ui.depper.effect

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import judi.com.kottlinbase.ui.BaseFragment
import judi.com.kottlinbase.ui.Presenter
import judi.com.kottlinbase.ui.adapter.EmptyAnimatorListener
import judi.com.kottlinbase.ui.depper.DepperView

abstract class AnimatedPanelFragment : BaseFragment<Presenter<*>>() {
    private var depperView: DepperView? = null

    open fun onBackPressed(): Boolean {
        return false
    }

    override fun createPresenter(): Presenter<*>? {
        return null
    }

    /**
     * The main view fades in after a 100 ms delay over 200 ms, while the option view shrinks to
     * 0.7 width and fades out over 300 ms. It is then set to GONE, so it stops taking layout
     * space.
     */
    fun switchToMain(main: View, opView: View) {
        val closeAlphaAnim = ObjectAnimator.ofFloat(main, View.ALPHA, 0f, 1f)
        closeAlphaAnim.duration = 200
        closeAlphaAnim.startDelay = 100
        closeAlphaAnim.interpolator = AccelerateDecelerateInterpolator()
        closeAlphaAnim.start()

        val opScaleAnim = ObjectAnimator.ofFloat(opView, View.SCALE_X, 1f, 0.7f)
        val opAlphaAnim = ObjectAnimator.ofFloat(opView, View.ALPHA, 1f, 0f)

        val shadowAnimator = AnimatorSet()
        shadowAnimator.duration = 300
        shadowAnimator.interpolator = AccelerateDecelerateInterpolator()
        shadowAnimator.playTogether(opScaleAnim, opAlphaAnim)

        shadowAnimator.addListener(FadeInListener(opView, main))

        shadowAnimator.start()
    }

    /**
     * The main view fades out over 200 ms with no delay and is left INVISIBLE at the end, so it
     * keeps its layout space for the later switchToMain.
     */
    fun switchToOption(main: View, opView: View) {
        val alphaAnim = ObjectAnimator.ofFloat(main, View.ALPHA, 1f, 0f)
        alphaAnim.duration = 200
        alphaAnim.start()

        val opScaleAnim = ObjectAnimator.ofFloat(opView, View.SCALE_X, 0.7f, 1f)
        val opAlphaAnim = ObjectAnimator.ofFloat(opView, View.ALPHA, 0f, 1f)

        val shadowAnimator = AnimatorSet()
        shadowAnimator.duration = 300
        shadowAnimator.interpolator = AccelerateDecelerateInterpolator()
        shadowAnimator.playTogether(opScaleAnim, opAlphaAnim)

        shadowAnimator.addListener(FadeOutListener(opView, main))

        shadowAnimator.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null check lets whichever of onAttach or onCreate runs first set the host; the cast
        // fails if the activity does not implement DepperView.
        if (depperView == null) {
            depperView = activity as DepperView
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (depperView == null) {
            depperView = activity as DepperView
        }
    }

    /**
     * This returns null until onAttach or onCreate has run.
     */
    fun getDepperView(): DepperView? {
        return depperView
    }


    internal class FadeInListener(private val opView: View, private val main: View) : EmptyAnimatorListener() {

        override fun onAnimationEnd(animation: Animator) {
            opView.visibility = View.GONE
        }

        override fun onAnimationStart(animation: Animator) {
            main.visibility = View.VISIBLE
        }
    }

    internal class FadeOutListener(private val opView: View, private val main: View) : EmptyAnimatorListener() {

        override fun onAnimationEnd(animation: Animator) {
            main.visibility = View.INVISIBLE
        }

        override fun onAnimationStart(animation: Animator) {
            opView.visibility = View.VISIBLE
        }
    }
}
