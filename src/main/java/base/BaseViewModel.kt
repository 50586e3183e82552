/*
 * Gives screen view models their coroutine scope and shared ad helpers. Callback-based ad loads
 * become suspend calls or a one-shot flow, and the show helpers put a loaded ad on screen. Callers
 * launch loads in scope, which ends when the view model is cleared; a null result means nothing
 * was loaded.
 */
package base

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Holds the view model's scope and the ad calls that the screens share. */
open class BaseViewModel(private val io: CoroutineDispatcher = Dispatchers.IO) : ViewModel() {

    val scope: CoroutineScope get() = viewModelScope

    /** One native ad for [adUnitId], or null when none fills. */
    suspend fun loadAd(activity: Activity, adUnitId: String): NativeAd? = suspendCoroutine { cont ->
        NativeAd.load(activity, adUnitId) { cont.resume(it) }
    }

    /**
     * Cold flow: every collection runs a fresh load and emits exactly one value, possibly null.
     */
    fun loadNativeAds(activity: Activity, adUnitId: String): Flow<NativeAd?> = flow {
        emit(loadAd(activity, adUnitId))
    }

    /**
     * Same bridge as loadAd: the coroutine waits, without reacting to cancellation, until the load
     * callback fires, and that callback must fire only once.
     */
    suspend fun loadInterstitial(activity: Activity, adUnitId: String): InterstitialAd? = suspendCoroutine { cont ->
        InterstitialAd.load(activity, adUnitId) { cont.resume(it) }
    }

    fun showNativeAd(activity: Activity, nativeAd: NativeAd, container: ViewGroup) {
        // Clearing first keeps repeated calls from stacking several ad views in the container.
        container.removeAllViews()
        container.addView(nativeAd.createView(activity))
        container.visibility = View.VISIBLE
    }

    fun showInterstitialAd(activity: Activity, interstitialAd: InterstitialAd) {
        interstitialAd.show(activity)
    }
}
