package judi.com.kottlinbase.ui.depper.effect

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.judi.deppereditor.R
import judi.com.kottlinbase.ViewIds

/**
 * Nine tool views share one click listener.
 */
class MainToolsFragment : AnimatedPanelFragment(), View.OnClickListener {
    override fun initViews(view: View, savedInstanceState: Bundle?, args: Bundle?) {
        requireView().findViewById<TextView>(ViewIds.firstToolView).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.secondToolView).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.thirdToolView).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.fourthToolView).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.fifthToolView).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.sixthToolView).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.seventhToolView).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.eighthToolView).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.ninthToolView).setOnClickListener(this)
    }

    /**
     * The clicked view's id goes straight to onToolClick, so the host tells the tools apart by view
     * id.
     */
    override fun onClick(view: View?) {
        if (view == null) return
        getDepperView()?.onToolClick(view.id)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_main_tools
    }
}
