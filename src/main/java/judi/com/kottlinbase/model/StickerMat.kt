/*
 * Describes a downloadable sticker by url and name, starting in Marerial.IDLE.
 */
package judi.com.kottlinbase.model

data class StickerMat (
        val url: String,
        val name: String
) : Marerial(Marerial.IDLE){
        /**
         * Case-sensitive, so "Pro Pack" is a pro item but "pro pack" is not.
         */
        override fun isProItem(): Boolean = name.startsWith("Pro")
}
