/*
 * Implements every Animator callback as a no-op, so subclasses override only the events they care
 * about.
 */
package judi.com.kottlinbase.ui.adapter

import android.animation.Animator

open class EmptyAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {

    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
