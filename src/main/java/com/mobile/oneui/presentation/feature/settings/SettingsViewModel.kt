/*
 * Exposes four DataStore-backed preference items for the settings screen, and writes the chosen
 * theme by launching on the io dispatcher in the base view model's scope.
 */
package com.mobile.oneui.presentation.feature.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import base.BaseViewModel
import preference.PreferenceItem

class SettingsViewModel(
    private val io: CoroutineDispatcher,
    dataStore: DataStore<Preferences>,
    private val remoteConfig: FirebaseRemoteConfig
) : BaseViewModel(io) {
    /**
     * This uses the same key and default as the theme read by WelcomeViewModel, so a value stored
     * here is what the welcome flow later emits.
     */
    val theme = PreferenceItem(dataStore, "theme_value", AppCompatDelegate.MODE_NIGHT_YES)
    val autoClose = PreferenceItem(dataStore, "auto_close", true)
    val notification = PreferenceItem(dataStore, "notification", true)
    val premium =PreferenceItem(dataStore, "premium", true)

    fun setTheme(value: Int) {
        scope.launch(io) {
            theme.set(value)
        }
    }
}
