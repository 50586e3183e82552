/*
 * Backs the exceptions screen. It lists the excepted apps, removes one on request, and loads and
 * shows an interstitial for non-premium users, storing when it was shown.
 */
package com.mobile.oneui.presentation.feature.exception

import android.app.Activity
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import base.BaseViewModel
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import model.AppItemSource
import preference.PreferenceItem
import repository.ExceptionRepository

class ExceptionsViewModel(
    private val io: CoroutineDispatcher,
    private val dataStore: DataStore<Preferences>,
    private val exceptionRepository: ExceptionRepository,
    private val remoteConfig: FirebaseRemoteConfig,
) : BaseViewModel(io) {
    val items = exceptionRepository.sources

    /** When this screen last showed an interstitial. */
    val preferenceItem = PreferenceItem(dataStore, "show_in_exception", System.currentTimeMillis())
    /**
     * Reads as true while unset, so no ad is loaded until a false value is stored.
     */
    private val premium = PreferenceItem(dataStore, "premium", true)
    /**
     * Holds the latest loaded ad; as a StateFlow it hands its current value to each new collector,
     * which is why clearResult exists.
     */
    private val result = MutableStateFlow<InterstitialAd?>(null)

    fun removeItem(item: AppItemSource) {
        scope.launch(io) { exceptionRepository.remove(item) }
    }

    /** Loads an interstitial for this screen unless premium; the flow gives it once loaded. */
    fun resultFlow(activity: Activity): Flow<InterstitialAd?> {
        // Each call starts another load and returns the same flow; while premium, the value stays
        // as it was, which is null unless it was set earlier.
        scope.launch(io) {
            if (!premium.get()) result.value = loadInterstitial(activity, remoteConfig.getString("rc_ad_in"))
        }
        return result
    }

    fun handleResult(activity: Activity, ad: InterstitialAd) {
        showInterstitialAd(activity, ad)
        // Stored on the view model's scope, so the write is not tied to the screen's view.
        scope.launch(io) { preferenceItem.set(System.currentTimeMillis()) }
    }

    fun clearResult() {
        result.value = null
    }
}
