/*
 * Data class holding a mutable list of Noise layers, empty by default.
 */
package judi.com.kottlinbase.model

data class NoiseWrapper(var list: MutableList<Noise> = ArrayList()) {

}
