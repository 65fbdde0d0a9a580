// Stand-in for Google Mobile Ads' RequestConfiguration and its builder.
package com.google.android.gms.ads

class RequestConfiguration {
    class Builder {
        /**
         * The ids are dropped here; the real builder keeps them.
         */
        fun setTestDeviceIds(testDeviceIds: List<String>) = this

        fun build() = RequestConfiguration()
    }
}
