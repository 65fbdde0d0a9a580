/*
 * Stick is a selectable sticker list entry that answers the ListItem queries from its own fields.
 * The selection, operation and download-state fields are marked transient, so field-based JVM
 * serializers leave them out.
 */
package judi.com.kottlinbase.model

class Stick (var name: String,
            var thumb: String="",
            @Transient var selected: Boolean = false,
            @Transient var enableOp: Boolean = false,
            @Transient var downloadState: Int = Marerial.IDLE): ListItem {

    override fun displayName(): String {
        return name
    }

    override fun enableOp(): Boolean {
        return enableOp
    }

    override fun isCurrent(): Boolean {
        return selected
    }

    /**
     * A thumb with the "gs:" prefix counts as a Firebase thumbnail; the check is case-sensitive.
     */
    override fun isFireBaseThumb(): Boolean {
       return thumb.startsWith("gs:")
    }

    /**
     * The entry counts as "none" only when both thumb and name are empty strings.
     */
    override fun isNone(): Boolean {
        return thumb.isEmpty() && name.isEmpty()
    }

    override fun makeCurrent(selected: Boolean) {
        this.selected = selected
    }

    override fun state(): Int {
       return downloadState
    }

    override fun thumb(): String {
       return thumb
    }
}
