/*
 * Runs a single-image picker on top of Matisse and returns the chosen image's URI as a string.
 * launchPicker starts this activity for a result, with images only, one selectable item, no
 * capture and no counting. A tapped media item or a non-null capture result puts its URI string
 * under arg_uri_content, sets RESULT_OK and finishes the activity. The caller reads that extra
 * back with extractUri. A banner from the layout is looked up after creation and destroyed along
 * with the activity.
 */
package judi.com.kottlinbase.ui.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.judi.deppereditor.R
import com.judi.quickads.banner.WaterfallBanner
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.Album
import com.zhihu.matisse.internal.entity.Item
import com.zhihu.matisse.ui.MatisseActivity

open class ImagePickerActivity: MatisseActivity() {

    private var banner: WaterfallBanner? = null

    companion object {

        /**
         * Returns an empty string when data is null or the extra is missing or empty, so callers
         * test for emptiness rather than for null.
         */
        fun extractUri(data: Intent?): String = data?.getStringExtra("arg_uri_content")?.let {
            if (it.isEmpty()) ""
            else it
        } ?: ""

        fun launchPicker(activity: Activity, requestCode: Int) {
            Matisse.from(activity)
                .choose(MimeType.ofImage())
                .countable(false)
                .theme(R.style.Matisse_Dracula)
                .capture(false)
                .maxSelectable(1)
                .originalEnable(false)
                .maxOriginalSize(10)
                .imageEngine(GlideEngine())
                .forResult(requestCode, ImagePickerActivity::class.java)
        }
    }

    override fun onMediaClick(album: Album?, item: Item?, adapterPosition: Int) {
        if (item?.contentUri != null) {
            val intent = Intent()
            intent.putExtra("arg_uri_content", item.contentUri.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onCaptureResult(saveUri: Uri?) {
        Log.d("TAG", "onCaptionResult: $saveUri")
        if (saveUri != null) {
            val intent = Intent()
            intent.putExtra("arg_uri_content", saveUri.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            // With no saved URI, the activity sets no result and stays open, so the user can pick
            // again.
            Toast.makeText(this, R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        banner = findViewById(R.id.adsBanner)
    }

    override fun onDestroy() {
        super.onDestroy()
        banner?.destroy()
    }
}
