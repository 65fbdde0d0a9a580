/*
 * Adapts a colour or colour pack to ListItem: every answer comes straight from a field or a test
 * on one, and makeCurrent is the only method that changes a field.
 */
package judi.com.kottlinbase.model

/**
 * A colour pack (name and thumb) or one colour of an opened pack (path of its lookup image).
 * enableOp, isDownload and the selection are transient, so serializers honoring that modifier keep
 * only name, thumb and path.
 */
class Color(var name: String = "",
            var thumb: String = "",
            var path: String = "",
            @Transient var enableOp: Boolean = false,
            @Transient var isDownload: Boolean = false,
            @Transient var selected: Boolean = false) : ListItem {

    override fun displayName(): String {
        return name
    }

    override fun enableOp(): Boolean {
        return enableOp
    }

    override fun isCurrent(): Boolean {
        return selected
    }

    override fun isFireBaseThumb(): Boolean {
        // The same gs: test as in Blur; an empty thumb reads false.
        return thumb.startsWith("gs:")
    }

    /**
     * Only both name and path empty marks the none entry, which clears the colour.
     */
    override fun isNone(): Boolean {
        // A name alone or a path alone is not none: name "" with path "a.png" is an ordinary
        // colour.
        return name.isEmpty() && path.isEmpty()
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
}
