/*
 * Wraps a list of OtherApp entries in one object, with an empty list when none is given.
 */
package judi.com.kottlinbase.model

import java.util.ArrayList

class OtherAppWrapper (var otherApp : List<OtherApp> = ArrayList())
