/*
 * Wraps a list of Stick entries, empty by default, in one object.
 */
package judi.com.kottlinbase.model

import java.util.ArrayList

class StickerWrapper(
        var list: List<Stick> = ArrayList()
)
