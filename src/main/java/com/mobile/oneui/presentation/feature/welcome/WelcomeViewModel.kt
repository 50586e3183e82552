/*
 * Builds a theme flow that, for each stored theme value, records a first-seen timestamp if none
 * exists, fetches and activates remote config, and only then emits the value. Errors from these
 * steps are swallowed, so the theme is still emitted. The whole upstream runs on io.
 */
package com.mobile.oneui.presentation.feature.welcome

import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.tasks.await
import base.BaseViewModel
import preference.PreferenceItem

class WelcomeViewModel(
    val dataStore: DataStore<Preferences>,
    val remoteConfig: FirebaseRemoteConfig,
    private val io: CoroutineDispatcher
) : BaseViewModel(io) {
    /**
     * A value of -1 means no time has been recorded yet.
     */
    val showInException by lazy { PreferenceItem(dataStore, "show_in_exception", -1L) }
    private val themeFlow = PreferenceItem(dataStore, "theme_value", AppCompatDelegate.MODE_NIGHT_YES).flow

    val theme: Flow<Int> = flow {
        themeFlow.collect {
                try {
                val time = showInException.get()
                // Only a negative value is replaced, so the first recorded time survives later
                // emissions.
                if (time < 0) {
                    showInException.set(System.currentTimeMillis())
                }
                // Emission waits here until the fetch finishes, and a failure jumps straight to
                // emit.
                remoteConfig.fetchAndActivate().await()
            } catch (_: Exception) {}
            emit(it)
        }
    }.flowOn(io)
}
