/*
 * Panel of six blur tool buttons. initViews registers this fragment as the click listener on each
 * button, and onClick passes the clicked id on to the host.
 */
package judi.com.kottlinbase.ui.seg.blur

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.judi.deppereditor.R
import judi.com.kottlinbase.ui.depper.effect.AnimatedPanelFragment

class BlurToolsFragment : AnimatedPanelFragment(), View.OnClickListener {
    override fun getLayoutId(): Int {
        return R.layout.fragment_blur_tools
    }

    /**
     * requireView() and the TextView lookups need the inflated fragment_blur_tools layout. A
     * missing id would make setOnClickListener fail on a null view.
     */
    public override fun initViews(view: View, savedInstanceState: Bundle?, extra: Bundle?) {
        requireView().findViewById<TextView>(R.id.containerBlur).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerFocus).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerFilter).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerNoise).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerFlare).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.containerStiker).setOnClickListener(this)
    }

    /**
     * All six tools forward only their view id to onToolClick. The receiver tells them apart by that
     * id.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        // When the host view is null, the click is silently dropped.
        getDepperView()?.onToolClick(v.id)
    }
}
