/*
 * Layer named by DepperActivity.getNoiseKey() that keeps its own selection, op-enabled flag and
 * download state instead of Layer's fixed answers. makeCurrent writes select, and isCurrent,
 * enableOp and state read the fields back. All three fields are JVM-transient, so field-based
 * serializers skip them and they return to their defaults.
 */
package judi.com.kottlinbase.model

import android.graphics.drawable.Drawable
import judi.com.kottlinbase.ui.depper.DepperActivity

/**
 * fillType defaults to 1 here, while Layer's own default is 0.
 */
class Noise(path: String,
            align: Int = 1,
            fillType: Int = 1,
            static: Boolean = false,
            drawable: Drawable? = null,
            @Transient var select: Boolean = false,
            @Transient var enableOp: Boolean = false,
            @Transient var downloadState: Int = Marerial.IDLE)
    : Layer(DepperActivity.getNoiseKey(), path, align, fillType, static, drawable) {



    override fun state(): Int {
        return downloadState
    }

    override fun makeCurrent(select: Boolean) {
        this.select = select
    }

    override fun isCurrent(): Boolean {
        return select
    }

    override  fun enableOp(): Boolean {
        return enableOp
    }
}
