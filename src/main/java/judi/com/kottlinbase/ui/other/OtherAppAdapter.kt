/*
 * Binds a list of OtherApp entries to RecyclerView rows inflated from item_other_app. The adapter
 * works out one row height from the screen width when it is created, and passes it to every view
 * holder it makes, which forces that height onto its row. Binding then sets the title text and
 * uses Glide to load the thumb into the image, centre-cropped. The list passed in is kept as the
 * same object, so a caller that changes that list and notifies the adapter changes the rows.
 */
package judi.com.kottlinbase.ui.other

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.judi.deppereditor.R
import judi.com.kottlinbase.utils.ScreenUtils
import judi.com.kottlinbase.model.OtherApp
import judi.com.kottlinbase.ui.adapter.BaseRecyclerAdapter
import judi.com.kottlinbase.ui.adapter.BaseViewHolder

class OtherAppAdapter(context: Context, list: List<OtherApp>) :
    BaseRecyclerAdapter<OtherAppAdapter.AppViewHolder>(context) {

    private var apps: List<OtherApp>
    /**
     * Set once in init. For example, a 1080 px wide screen where 16 dp comes to 48 px gives (1080
     * - 48) * 530 / 870 = 628 px, with integer division dropping the remainder.
     */
    private var itemHeight: Int

    init {
        this.apps = list
        // item height follows an 870x530 ratio of the usable screen width
        itemHeight = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context, 16)) * 530 / 870
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.bind(context, apps[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = inflater.inflate(R.layout.item_other_app, parent, false)
        return AppViewHolder(itemHeight, view)

    }

    override fun getItemCount(): Int = apps.size

    class AppViewHolder(height: Int, itemView: View) : BaseViewHolder(itemView) {

        private val thumbImage = itemView.findViewById<ImageView>(R.id.imgThumb)
        private val nameText = itemView.findViewById<TextView>(R.id.tvAppName)

        init {
            itemView.layoutParams.height = height
        }

        fun bind(context: Context, app: OtherApp) {
            nameText.text = app.title
            Glide.with(context).load(app.thumb).apply(RequestOptions().centerCrop()).into(thumbImage)
        }
    }
}
