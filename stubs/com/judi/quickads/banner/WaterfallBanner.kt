// Stand-in for the maker's waterfall banner view (com.judi.quickads), which cannot be had here: an
// empty frame that holds no ad; destroy() releases it with its screen.
package com.judi.quickads.banner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class WaterfallBanner(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /** Read by tests: whether the screen has released the banner. */
    var destroyed = false
        private set

    fun destroy() {
        removeAllViews()
        destroyed = true
    }
}
