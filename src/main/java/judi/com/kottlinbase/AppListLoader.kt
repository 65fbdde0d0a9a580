/*
 * Turns the bundled JSON list of other apps into OtherApp objects through Gson.
 */
package judi.com.kottlinbase

import android.content.Context
import com.google.gson.Gson
import com.judi.deppereditor.R
import judi.com.kottlinbase.model.OtherApp
import judi.com.kottlinbase.model.OtherAppWrapper
import judi.com.kottlinbase.utils.FileUtils

/**
 * Reads the app list shipped in raw/other_apps.
 */
class AppListLoader(private val context: Context) {

    fun load(): List<OtherApp> {
        val json = FileUtils.readFileFromRawDirectory(context, R.raw.other_apps)
        // For an empty resource fromJson returns null, and the otherApp access then throws a
        // NullPointerException.
        return Gson().fromJson(json, OtherAppWrapper::class.java).otherApp
    }
}
