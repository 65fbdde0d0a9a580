/*
 * Toolbar panel with nine tool entries, each sending its view id to the host's onToolClick, so the
 * host decides which tool or panel to open. It keeps no state of its own and leaves back handling
 * at the inherited false.
 */
package judi.com.kottlinbase.ui.depper.effect

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.judi.deppereditor.R

class MainToolsFragment : AnimatedPanelFragment(), View.OnClickListener {
    /**
     * requireView throws unless the layout has been inflated, so listeners can only be attached
     * once the view exists.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?, args: Bundle?) {
        requireView().findViewById<TextView>(R.id.containerBlur).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerBlurPlus).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerFading).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerFilter).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerNoise).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerFlare).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerStiker).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerAnim).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerFocus).setOnClickListener(this)
    }

    /**
     * The clicked view's id goes straight to onToolClick, so the host tells the tools apart by view
     * id.
     */
    override fun onClick(view: View?) {
        if (view == null) return
        // With no host attached, the click is silently dropped.
        getDepperView()?.onToolClick(view.id)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_main_tools
    }
}
