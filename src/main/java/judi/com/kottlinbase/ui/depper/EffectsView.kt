package judi.com.kottlinbase.ui.depper

import judi.com.kottlinbase.model.Anim
import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.model.Color
import judi.com.kottlinbase.model.Fading
import judi.com.kottlinbase.ui.BaseView

/**
 * Settings the effects screen exposes for text, colour, background, blur, fading and animation.
 * Integer values such as opacity, rotation and alpha are passed on as given, and no range is
 * enforced here.
 */
interface EffectsView : BaseView {
    fun getPresenter(): ResourceRepository
    fun getFading(): Fading
    fun getBlur(): Blur
    fun setFontFamily(fontFamily: String)
    fun setAnimation(animation: Anim)
    fun getAnimation(): Anim
    fun setGradient(type: String, value: String, startColor: Int, endColor: Int)
    fun setBackground(type: String, value: String, startColor: Int, endColor: Int)
    fun setText(text: String)
    fun setShadow(shadow: Int)
    fun setOpacity(opacity: Int)
    fun setTextSize(size: Int)
    fun applyBlur(blur: Blur)
    fun setDuration(duration: Int)
    fun setRotation(rotation: Int)
    fun setAlpha(alpha: Int)
    fun setTextColor(color: Color)
    fun hasItem(name: String): Boolean
    fun setStickerAt(name: String, index: Int)
    fun getSelectedIndex(): Int
    fun setTitle(title: String)

}
