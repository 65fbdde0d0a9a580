/*
 * Lets effect panels work without knowing the activity behind them: a panel reads the current
 * state from the properties and sends each change through one handler call, so the implementer
 * owns all the state. Sticker calls identify a sticker by name, and that name is how select, level
 * change and removal reach the same sticker.
 */
package judi.com.kottlinbase.ui.depper

import judi.com.kottlinbase.model.Anim
import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.model.Color
import judi.com.kottlinbase.model.Fading
import judi.com.kottlinbase.ui.BaseView

/**
 * The editor screen as its effect panels see it: the current script values, the handlers for
 * blur, fading, colour, animation, noise, flare and sticker changes, and the resource repository.
 * Integer levels are passed on as given, and no range is enforced here.
 */
interface DepperView : BaseView {
    fun provideRepository(): ResourceRepository
    val fading: Fading
    val blur: Blur
    fun onStickerPackSelect(name: String)
    fun onAnimTypeChange(anim: Anim)
    val animation: Anim
    fun addNoiseSticker(name: String, path: String, align: Int, fillType: Int)
    fun addFlareSticker(name: String, path: String, align: Int, fillType: Int)
    fun onDownloadColorPack(packName: String)
    fun onToolClick(resId: Int)
    fun onFeatherChange(level: Int)
    fun onColorLevelChange(level: Int)
    fun onBlurTypeChange(blur: Blur)
    fun onFadingLevelChange(level: Int)
    fun onBlurLevelChange(level: Int)
    fun onAnimAmplitudeChange(amplitude: Int)
    fun onColorChange(color: Color)
    /**
     * The only handler that returns a result to the calling panel.
     */
    fun onStickerSelect(name: String): Boolean
    fun onStickerLevelChange(name: String, level: Int)
    val filterLevel: Int
    fun onStickerRemove(name: String)

}
