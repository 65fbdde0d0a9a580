/*
 * Wraps an animation choice as a ListItem: the list reads its name, selection and state through
 * the interface, and makeCurrent is the only method that changes anything.
 */
package judi.com.kottlinbase.model

/**
 * type 0 is no animation (the none entry), 1 parallax and 2 refraction. The selection is transient,
 * so serializers honoring that modifier keep only type and amplitude.
 */
class Anim(var type: Int = 0,
           var amplitude: Int = 50,
           @Transient var selected: Boolean = false) : ListItem {

    override fun displayName(): String {
        return when (type) {
            // Types other than 1 and 2, including the none type 0, get an empty name.
            1 -> "Parallax"
            2 -> "Refraction"
            else -> ""
        }
    }

    override fun enableOp(): Boolean {
        return true
    }

    override fun isCurrent(): Boolean {
        return selected
    }

    override fun isFireBaseThumb(): Boolean {
        return false
    }

    override fun isNone(): Boolean {
        return type == 0
    }

    override fun makeCurrent(select: Boolean) {
        this.selected = select
    }

    override fun state(): Int {
        // Always IDLE and never a thumb, whatever the type.
        return Marerial.IDLE
    }

    override fun thumb(): String {
        return ""
    }
}
