/*
 * Holds the title, package name and thumbnail strings, each defaulting to empty.
 */
package judi.com.kottlinbase.model

class OtherApp (
        var title:String = "",
        var packageName:String = "",
        var thumb:String = ""){

}
