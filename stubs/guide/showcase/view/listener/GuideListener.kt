// Stand-in for the showcase library's GuideListener, which cannot be had here: onDismiss(view) is
// called with the guide's target when the GuideView goes away.
package guide.showcase.view.listener

import android.view.View

interface GuideListener {
    fun onDismiss(view: View?)
}
