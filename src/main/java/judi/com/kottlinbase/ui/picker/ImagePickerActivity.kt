package judi.com.kottlinbase.ui.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import c.e.a.n.a.a_2
import c.e.a.n.a.d_2
import com.judi.deppereditor.R
import com.judi.quickads.banner.WaterfallBanner

open class ImagePickerActivity: c.e.a.p.a_2() {

    private var banner: WaterfallBanner? = null

    companion object {

        /**
         * Returns the URI string set under arg_uri_content, or an empty string when data or the
         * extra is missing.
         */
        fun extractUri(data: Intent?): String = data?.getStringExtra("arg_uri_content")?.let {
            if (it.isEmpty()) ""
            else it
        } ?: ""

        fun launchPicker(activity: Activity, requestCode: Int) {
            c.e.a.a_2.c(activity)
                .a(c.e.a.b_2.n())
                .a(false)
                .h(R.style.Matisse_Dracula)
                .b(false)
                .f(1)
                .g(false)
                .e(10)
                .d(c.e.a.l.b.a_2())
                .c(requestCode, ImagePickerActivity::class.java)
        }
    }

    /**
     * A selection without a URI is ignored and the screen stays open. Otherwise its URI is
     * returned with RESULT_OK.
     */
    override fun Q(parent: a_2?, media: d_2?, position: Int) {
        if (media?.a() != null) {
            val intent = Intent()
            intent.putExtra("arg_uri_content", media.a().toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * A null saveUri shows an error toast and keeps the screen open instead of returning a result.
     */
    override fun a1(saveUri: Uri?) {
        Log.d("TAG", "onCaptionResult: $saveUri")
        if (saveUri != null) {
            val intent = Intent()
            intent.putExtra("arg_uri_content", saveUri.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            Toast.makeText(this, R.string.msg_unknow_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        banner = findViewById(R.id.adsBanner)
    }

    /**
     * Safe-call, since banner stays null if the view was not found.
     */
    override fun onDestroy() {
        super.onDestroy()
        banner?.destroy()
    }
}
