/*
 * Reads the display metrics of the given context's resources for the screen width and for the
 * dp-to-pixel conversion; @JvmStatic lets Java call both as static methods.
 */
package judi.com.kottlinbase.utils

import android.content.Context

object ScreenUtils {

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /**
     * Rounds to the nearest pixel, so 16 dp at density 2.75 gives 44 px.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)
}
