/*
 * Data class holding a mutable list of Flare layers, empty by default.
 */
package judi.com.kottlinbase.model

data class FlareWrapper(var list: MutableList<Flare> = ArrayList()) {

}
