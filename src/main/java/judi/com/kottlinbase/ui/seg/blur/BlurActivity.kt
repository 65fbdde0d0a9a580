/*
 * Blur editing screen built on DepperActivity. It supplies the blur tools panel and a
 * BlurRenderer, then turns each blur, feather and fading callback into a change on the shared
 * script. Every handler calls ensureScript before it reads script with !!.
 */
package judi.com.kottlinbase.ui.seg.blur

import android.util.Log
import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.model.Script
import judi.com.kottlinbase.ui.depper.DepperActivity
import judi.com.kottlinbase.ui.depper.FilterRenderer
import judi.com.kottlinbase.ui.depper.effect.AnimatedPanelFragment

class BlurActivity : DepperActivity() {
    override fun createToolsFragment(): AnimatedPanelFragment {
        return BlurToolsFragment()
    }

    /**
     * The new blur object takes over the old level before it replaces script.blur, so switching
     * type keeps the chosen strength. For example, a level of 40 stays 40 under the new type.
     */
    override fun onBlurTypeChange(blur: Blur) {
        Log.d(className, ": onBlurTypeChange $blur")
        ensureScript()
        blur.level = script!!.blur.level
        script!!.blur = blur
        // Every setter here re-renders only the subject action, where BlurRenderer draws the blur,
        // after changing one script field.
        applyActions(listOf(getSubjectKey()))
    }

    override fun onBlurLevelChange(progress: Int) {
        Log.d(className, ": onBlurLevelChange $progress")
        ensureScript()
        script!!.blur.level = progress
        applyActions(listOf(getSubjectKey()))
    }

    override fun initView() {
        super.initView()
        // Feather smoothing defaults to 20 only when a script already exists after super.initView.
        // A script created later by ensureScript does not get this value here.
        if (script != null) script!!.featherSmooth = 20
    }

    override fun onFeatherChange(progress: Int) {
        Log.d(className, ": onFeatherChange$progress")
        ensureScript()
        script!!.featherSmooth = progress
        applyActions(listOf(getSubjectKey()))
    }

    override fun onFadingLevelChange(alpha: Int) {
        ensureScript()
        script!!.fading.level = alpha
        applyActions(listOf(getSubjectKey()))
    }

    override fun createFilterProcessor(): FilterRenderer {
        // config!! throws if config is still null when the host asks for the renderer.
        return BlurRenderer(this, config!!)
    }
}
