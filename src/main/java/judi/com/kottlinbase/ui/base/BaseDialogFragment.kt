/*
 * Template for dialog fragments in which subclasses supply a layout and setupViews. onCreate
 * applies a title-less style with getThemeResId, and onCreateView inflates the layout without
 * attaching it. onViewCreated then calls setupViews once the views exist, and onStart sizes the
 * window.
 */
package judi.com.kottlinbase.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.judi.deppereditor.R
import judi.com.kottlinbase.utils.ScreenUtils

abstract class BaseDialogFragment : DialogFragment() {

    abstract fun getLayoutResId(): Int

    open fun getThemeResId(): Int {
        return R.style.AllDialogTransparent
    }

    abstract fun setupViews()

    /**
     * A height of zero or less becomes WRAP_CONTENT. The fragment must have a dialog at this
     * point, or the !! throws.
     */
    private fun setDialogSize(width: Int, height: Int) {
        val dialog = this.dialog!!;
        val window = dialog.window;
        if (window != null) {
            window.setLayout(width, if (height <= 0) ViewGroup.LayoutParams.WRAP_CONTENT else height);
        }
    }

    override fun onStart() {
        super.onStart()

        // Width is 96% of the screen width, truncated: 1080 px gives 1036.
        setDialogSize((ScreenUtils.getScreenWidth(requireContext()) * 0.96).toInt(), 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, getThemeResId())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(getLayoutResId(), container, false);
    }
}
