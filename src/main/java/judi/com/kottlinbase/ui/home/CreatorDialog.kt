/*
 * A full-screen transparent dialog offering two creation cards. A tap on either card goes through
 * onClick, which hands the tapped view to the listener given at construction and then dismisses.
 */
package judi.com.kottlinbase.ui.home

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import com.judi.deppereditor.R
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.ui.base.BaseDialog

class CreatorDialog : BaseDialog, View.OnClickListener {
    private var onCreatorSelected: View.OnClickListener? = null

    constructor(context: Context, onCreatorSelected: View.OnClickListener?) : super(context , R.style.AllDialogTransparent) {
        this.onCreatorSelected = onCreatorSelected
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_creator)
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<CardView>(ViewIds.btn3DPhoto).setOnClickListener(this)
        findViewById<CardView>(ViewIds.btnBlurPhoto).setOnClickListener(this)

        // Tapping outside the cards only dismisses; the listener is not told.
        findViewById<RelativeLayout>(ViewIds.layoutRoot).setOnClickListener ({
            dismiss()
        })
    }

    /**
     * The dialog is dismissed even when the view or the listener is null, so it never stays open
     * after a card tap.
     */
    override fun onClick(view: View?) {
        if (view != null) {
            onCreatorSelected?.onClick(view)
        }
        dismiss()
    }
}
