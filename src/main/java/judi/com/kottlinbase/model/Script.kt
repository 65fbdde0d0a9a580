/*
 * Script bundles the settings for one named effect: blur, fading and animation objects, background
 * and foreground filter strings, sticker, noise and flare paths, and numeric filter and feather
 * values. Its one method decides from those settings whether the result can be a still photo.
 */
package judi.com.kottlinbase.model

data class Script(
        var name:String,
        var blur : Blur = Blur(),
        var fading : Fading = Fading(),
        var anim : Anim = Anim(),
        //cara simpan filter nya
        var bgFilter : String = "",
        var fgFilter : String = "",
        var stikerPath : String = "",
        var colorPattern : String = "",
        var filterLevel : Int = 80,
        var noisePath : String = "",
        var flarePath : String = "",
        var featherSmooth : Int = 0
){
    /**
     * True only when neither flarePath nor noisePath ends with ".gif" and anim.type is 0; for
     * example, noisePath "n.gif" gives false whatever the other values are.
     */
    fun exportPhotoOnly() : Boolean{
        return !(flarePath.endsWith(".gif") || noisePath.endsWith(".gif") || anim.type != 0)
    }
}
