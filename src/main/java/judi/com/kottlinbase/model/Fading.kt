/*
 * Data holder for a single integer level, which is zero unless given.
 */
package judi.com.kottlinbase.model

data class Fading(var level:Int = 0) {}
