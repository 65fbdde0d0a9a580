/*
 * Base list entry in which only path drives behavior: it serves as the thumbnail, marks a Firebase
 * storage thumb when it contains "gs:", and makes the entry "none" when empty. The selection,
 * enable and state answers are fixed, so subclasses needing live values must override them.
 */
package judi.com.kottlinbase.model

import android.graphics.drawable.Drawable

open class Layer(var name: String,
                 var path: String,
                 @Transient var align: Int = 1,
                 @Transient var fillType: Int = 0,
                 @Transient var static: Boolean = false,
                 @Transient var drawable: Drawable? = null,
                 @Transient var parallaxAmplitude:Float = 0f) : ListItem {

    override fun isFireBaseThumb(): Boolean {
        return path.contains("gs:")
    }

    override fun state(): Int {
        return Marerial.IDLE
    }

    override fun thumb(): String {
        return path
    }

    override fun displayName(): String {
        return ""
    }

    override fun isCurrent(): Boolean {
        return false
    }

    override  fun makeCurrent(select:Boolean) {
    }

    override  fun enableOp(): Boolean {
        return true
    }

    override fun isNone(): Boolean {
        return path.isEmpty()
    }
}
