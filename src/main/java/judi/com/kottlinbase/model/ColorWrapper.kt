/*
 * Holds a replaceable list of Color values, which is empty by default.
 */
package judi.com.kottlinbase.model

class ColorWrapper(var list: List<Color> = ArrayList()) {
}
