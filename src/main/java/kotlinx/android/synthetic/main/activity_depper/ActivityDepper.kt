/*
 * Each property calls findViewById on every access and keeps nothing, so it returns the view of
 * whatever layout the activity has set. If the id is absent, the null result throws at access.
 */
package kotlinx.android.synthetic.main.activity_depper

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.judi.deppereditor.R
import com.xiaopo.flying.sticker.StickerView

// The views of activity_depper that DepperActivity reads by their ids, in place of the Kotlin
// Android Extensions, which Kotlin 2 no longer has.
val Activity.stikerView: StickerView get() = findViewById(R.id.stikerView)
val Activity.preview: ImageView get() = findViewById(R.id.preview)
val Activity.btnMaterial: View get() = findViewById(R.id.btnMaterial)
