// Stand-in for the rate module's RateDialog, which cannot be had here: only its listener is used,
// by the rate screen; RateView calls it.
package com.mobileteam.ratemodule

class RateDialog {

    interface OnRateListener {
        fun onRateLater()
        fun onRateSubmitted()
    }
}
