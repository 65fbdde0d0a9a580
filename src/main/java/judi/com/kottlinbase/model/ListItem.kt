package judi.com.kottlinbase.model

/**
 * List entries implement this for selection, thumbnail source, display name, download state and a
 * none marker.
 */
interface ListItem{
    fun isCurrent():Boolean

    fun makeCurrent(select:Boolean)

    fun enableOp():Boolean

    fun thumb():String

    fun displayName():String

    fun isFireBaseThumb():Boolean

    fun state():Int

    fun isNone():Boolean
}
