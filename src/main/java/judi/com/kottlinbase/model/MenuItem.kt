package judi.com.kottlinbase.model

/**
 * Menu entry pairing a name with an integer icon value.
 */
data class MenuItem(var name:String, var icon:Int) {}
