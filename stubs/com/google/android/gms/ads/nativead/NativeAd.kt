// Stand-in for the mobile ads SDK's native ad: no ad server can be reached here, so a load never fills.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.View

abstract class NativeAd {
    abstract fun createView(context: Context): View

    abstract fun destroy()

    companion object {
        /** Asks for an ad; without an ad server the answer is always "no fill" (null). */
        fun load(context: Context, adUnitId: String, onResult: (NativeAd?) -> Unit) = onResult(null)
    }
}
