// Stand-in for Firebase Remote Config, which cannot be had here: with no server to fetch from, the
// values are the defaults the app sets from its XML resource (<defaultsMap><entry><key/><value/>).
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()

    /**
     * The settings are ignored here; the real call applies their fetch interval and timeout.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult<Void>(null)

    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        // the application's context, as Firebase finds it without being given one
        val context = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        val parser = context.resources.getXml(resourceId)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") defaults[key] = parser.text.trim()
                XmlPullParser.END_TAG -> tag = ""
            }
        }
        parser.close()
        return Tasks.forResult<Void>(null)
    }

    /** Completes at once: nothing is fetched, so nothing new is activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getDouble(key: String) = defaults[key]?.toDoubleOrNull() ?: 0.0

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
