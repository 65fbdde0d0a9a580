/*
 * Noise material with a url and name that starts IDLE and is never pro.
 */
package judi.com.kottlinbase.model

data class NoiseMat(val url:String, val name:String) : Marerial(Marerial.IDLE){

}
