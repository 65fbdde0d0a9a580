/*
 * Wraps a blur choice as a ListItem: type holds one of the companion constants, level and thumb
 * travel with it, and the selected flag is the only state the list toggles. It never counts as the
 * none entry, whatever its type.
 */
package judi.com.kottlinbase.model

/**
 * level runs from 0 to 100. The selection is transient, so serializers honoring that modifier keep
 * only type, level and thumb.
 */
class Blur(var type: Int = DEF,
           var level: Int = 50,
           var thumb: String = "",
           @Transient var selected: Boolean = false) : ListItem {

    /**
     * Only the types whose filters take a falloff use the fading level.
     */
    fun supportFading(): Boolean {
        // DEF, GLITCH_ZOOM, CRT_TV and CROSS are the types that return false.
        return type == CIRCLE || type == SQUARE || type == RECT || type == QUARD
                || type == HORIZONTAL || type == VERTICAL
    }

    override fun displayName(): String {
        return ""
    }

    override fun enableOp(): Boolean {
        return true
    }

    override fun isCurrent(): Boolean {
        return selected
    }

    override fun isFireBaseThumb(): Boolean {
        // The gs: prefix marks a Firebase Storage location, which GlideApp can load as a
        // StorageReference; an empty thumb reads false.
        return thumb.startsWith("gs:")
    }

    override fun isNone(): Boolean {
        return false
    }

    override fun makeCurrent(select: Boolean) {
        this.selected = select
    }

    override fun state(): Int {
        return Marerial.IDLE
    }

    override fun thumb(): String {
        return thumb
    }

    companion object {
        /**
         * type holds these numbers, so they must stay stable for any Blur already serialized.
         */
        const val DEF = 0
        const val CIRCLE = 1
        const val SQUARE = 2
        const val RECT = 3
        const val QUARD = 4
        const val GLITCH_ZOOM = 5
        const val CRT_TV = 6
        const val CROSS = 7
        const val HORIZONTAL = 8
        const val VERTICAL = 9
    }
}
