/*
 * Lists other apps in a RecyclerView and opens the store page of the one tapped. initViews
 * attaches the adapter, a linear layout manager and the click listener, and then fills the apps
 * list from AppListLoader. The adapter holds this same list object, so clearing and refilling it
 * here and then calling notifyDataSetChanged is what updates the rows. onItemClick reads that list
 * by position, so list order has to match adapter order.
 */
package judi.com.kottlinbase.ui.other

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.judi.deppereditor.R
import judi.com.kottlinbase.AppListLoader
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.utils.ItemClickSupport
import judi.com.kottlinbase.model.OtherApp
import judi.com.kottlinbase.ui.BaseFragment
import judi.com.kottlinbase.ui.Presenter

class OtherAppFragment: BaseFragment<Presenter<*>>(), ItemClickSupport.OnItemClickListener {

    /**
     * Picks the layout manager's orientation in initViews, where false gives a vertical list.
     */
    private var horizontal = false
    private var appLoader: AppListLoader? = null
    private var apps = ArrayList<OtherApp>()

    override fun getLayoutId(): Int = R.layout.fragment_other_app

    override fun initViews(view: View, savedInstanceState: Bundle?, extras: Bundle?) {
        val mContext = requireContext()
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = OtherAppAdapter(mContext, apps)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager =
                if (!horizontal) LinearLayoutManager(context)
                else LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        ItemClickSupport.addTo(requireView().findViewById<RecyclerView>(ViewIds.recyclerView)).setOnItemClickListener(this)
        appLoader = AppListLoader(requireContext())
        if (this.appLoader == null) {
            this.appLoader = AppListLoader(requireContext())
        }

        // A view made again for the same fragment lists the apps anew, not twice.
        apps.clear()
        apps.addAll(appLoader!!.load())
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter?.notifyDataSetChanged()
    }

    override fun onItemClick(recyclerView: RecyclerView?, position: Int, v: View?) {
        // Rejects any position outside the list, including a negative one, so no store page opens
        // for it.
        if (position >= 0 && position < this.apps.size) {
            val uri = Uri.parse("market://details?id=" + this.apps[position].packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // Tries the market: link first. If nothing on the device handles it, startActivity
            // throws ActivityNotFoundException, and the same package's page opens as a web link
            // instead.
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.apps[position].packageName)
                    )
                )
            }

        }
    }

    override fun createPresenter(): Presenter<*>? = null
}
