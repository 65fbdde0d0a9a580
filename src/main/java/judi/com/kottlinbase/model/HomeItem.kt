/*
 * Entry with a url, a default 1-by-1 size and a video flag.
 */
package judi.com.kottlinbase.model

data class HomeItem(var url: String, var width: Int = 1, var height: Int = 1, var isVideo: Boolean = false)
