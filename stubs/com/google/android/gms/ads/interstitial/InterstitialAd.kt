// Stand-in for the mobile ads SDK's interstitial: no ad server can be reached here, so a load never fills.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context

abstract class InterstitialAd {
    abstract fun show(activity: Activity)

    /**
     * load here answers at once on the caller's thread, whereas the ads SDK reports later through
     * its load callback.
     */
    companion object {
        /** Asks for an ad; without an ad server the answer is always "no fill" (null). */
        fun load(context: Context, adUnitId: String, onResult: (InterstitialAd?) -> Unit) = onResult(null)
    }
}
