/*
 * Full-screen guide dialog that shows an optional message and an image loaded with Glide. When no
 * url is passed, onCreate derives one from dialogId, so dialogId also serves as the guide type
 * key. The close button notifies the listener and dismisses, and every dismiss() records dialogId
 * through AppPrefs.addGuide before closing.
 */
package judi.com.kottlinbase.ui.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import app.settings.AppPrefs
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import com.judi.deppereditor.R
import judi.com.kottlinbase.GlideApp
import judi.com.kottlinbase.ViewIds

class GuideDialog(
    context: Context,
    private val dialogId: String,
    private val message: String,
    private var url: String = "",
    val listener: View.OnClickListener? = null
) : BaseDialog(context, R.style.AllDialogTransparent_NoDim) {

    companion object {
        private const val TYPE_STICKER = "STICKER"
        private const val TYPE_PICK_PHOTO = "PICK_PHOTO"

        val stickerType: String get() = TYPE_STICKER
        val pickPhotoType get() = TYPE_PICK_PHOTO

        /**
         * Maps only the two type keys to stored image URLs; any other value yields an empty
         * string.
         */
        fun getGuideUrl(type: String): String {
            return when {
                type == stickerType -> {
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/depper%2Fguide%2Fguide_sticker.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"
                }
                type == pickPhotoType -> {
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/depper%2Fguide%2Fguide_pick_photo.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN"
                }
                else -> ""
            }
        }
    }

    /**
     * The listener receives null instead of the clicked view.
     */
    private fun handleClose(v: View) {
        listener?.onClick(null)
        dismiss()
    }

    /**
     * Recording happens before super.dismiss() on any call to dismiss(), not only from the close
     * button.
     */
    override fun dismiss() {
        AppPrefs.getInstance().addGuide(dialogId)

        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_guide)

        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // An explicit url takes priority; otherwise dialogId picks one, e.g. a dialogId of STICKER
        // selects the sticker guide image.
        if (url.isEmpty()) {
            url = getGuideUrl(dialogId)
        }

        // Messages made only of whitespace count as blank and hide the text view.
        if (message.isNotBlank()) {
            findViewById<TextView>(ViewIds.messageText).text = message
            findViewById<TextView>(ViewIds.messageText).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.messageText).visibility = View.GONE
        }

        // Values starting with gs: are resolved as Firebase Storage references, and anything else
        // goes to Glide as a plain string. Both paths show a loading placeholder and show an error
        // image on failure.
        if (url.startsWith("gs:")) {
            GlideApp.with(context).load(FirebaseStorage.getInstance().getReferenceFromUrl(url))
                .apply(RequestOptions().placeholder(R.drawable.ic_item_loading)
                    .error(R.drawable.ic_noimg_square))
                .into(findViewById<ImageView>(ViewIds.guideImage))
        } else {
            GlideApp.with(context).load(url)
                .apply(RequestOptions().placeholder(R.drawable.ic_item_loading)
                    .error(R.drawable.ic_noimg_square))
                .into(findViewById<ImageView>(ViewIds.guideImage))
        }

        findViewById<Button>(ViewIds.closeButton).setOnClickListener(this::handleClose)
    }

}
