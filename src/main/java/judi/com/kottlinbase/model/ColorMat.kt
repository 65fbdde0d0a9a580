/*
 * Color material that starts in the IDLE state and counts as pro when its name contains "Pro",
 * with case mattering.
 */
package judi.com.kottlinbase.model

data class ColorMat(val url:String, val name:String) : Marerial(Marerial.IDLE) {
    override fun isProItem(): Boolean {
        return name.contains("Pro")
    }
}
