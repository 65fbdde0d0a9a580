/*
 * Base material whose transient state uses IDLE, DOWNLOADING, LOCAL or ERR; it is not pro unless
 * overridden.
 */
package judi.com.kottlinbase.model

open class Marerial(@Transient var state: Int = IDLE) {

    open fun isProItem():Boolean {
        return false
    }

    companion object {
        val IDLE = 0
        val DOWNLOADING = 1
        val LOCAL = 2
        val ERR = -1
    }
}
