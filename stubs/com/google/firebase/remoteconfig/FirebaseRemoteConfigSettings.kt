// Stand-in for Firebase Remote Config's settings and their builder, as remoteConfigSettings { }
// sets them; with no server to fetch from, nothing reads them.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L
        var fetchTimeoutInSeconds = 60L

        fun build() = FirebaseRemoteConfigSettings()
    }
}
