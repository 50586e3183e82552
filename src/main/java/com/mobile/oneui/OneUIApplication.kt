/*
 * Builds and owns the app-wide objects: a settings DataStore, the SQLite database with its two
 * repositories, remote config and the billing connection. Each is made lazily on first use and
 * then shared. Screens get their view models from viewModelFactory, which hands each one the
 * pieces it needs. WorkManager gets a worker factory through Configuration.Provider, so the memory
 * worker can receive the DataStore.
 */
package com.mobile.oneui

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import billing.BillingConnection
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mobile.common.ui.donate.DonateViewModel
import com.mobile.oneui.presentation.OneUIViewModel
import com.mobile.oneui.presentation.feature.dashboard.DashboardViewModel
import com.mobile.oneui.presentation.feature.exception.ChooseAppViewModel
import com.mobile.oneui.presentation.feature.exception.ExceptionsViewModel
import com.mobile.oneui.presentation.feature.notification.CleanNowViewModel
import com.mobile.oneui.presentation.feature.settings.SettingsViewModel
import com.mobile.oneui.presentation.feature.welcome.WelcomeViewModel
import com.mobile.oneui.presentation.worker.workmanager.MemoryWorkManager
import kotlinx.coroutines.Dispatchers
import repository.AppDatabase
import repository.AppUsageRepository
import repository.ExceptionRepository

/** Holds the app's one settings store, database, repositories and services, and builds its view models and worker. */
class OneUIApplication : Application(), Configuration.Provider {
    private val io = Dispatchers.IO
    /**
     * The DataStore library allows only one instance per file, so all code must use this one
     * rather than creating another over the same settings file.
     */
    val dataStore by lazy { PreferenceDataStoreFactory.create { preferencesDataStoreFile("settings") } }
    private val database by lazy { AppDatabase(this) }
    val exceptionRepository by lazy { ExceptionRepository(database) }
    val appUsageRepository by lazy { AppUsageRepository(database) }
    private val remoteConfig by lazy { FirebaseRemoteConfig.getInstance() }
    val billingConnection by lazy { BillingConnection() }

    /**
     * Matches the requested class exactly, so asking for a subclass or any other view model throws
     * IllegalArgumentException; the final cast holds because each branch builds the class it
     * matched.
     */
    val viewModelFactory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
            OneUIViewModel::class.java -> OneUIViewModel(io, dataStore, billingConnection)
            WelcomeViewModel::class.java -> WelcomeViewModel(dataStore, remoteConfig, io)
            DashboardViewModel::class.java ->
                DashboardViewModel(io, dataStore, exceptionRepository, appUsageRepository, remoteConfig)
            CleanNowViewModel::class.java ->
                CleanNowViewModel(io, dataStore, exceptionRepository, remoteConfig, appUsageRepository)
            SettingsViewModel::class.java -> SettingsViewModel(io, dataStore, remoteConfig)
            ExceptionsViewModel::class.java -> ExceptionsViewModel(io, dataStore, exceptionRepository, remoteConfig)
            // Gets the application as its Context, which outlives the view model.
            ChooseAppViewModel::class.java -> ChooseAppViewModel(io, this@OneUIApplication, exceptionRepository)
            DonateViewModel::class.java -> DonateViewModel(billingConnection, io)
            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        } as T
    }

    /**
     * A new Configuration is built on each read of this property.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(object : WorkerFactory() {
            // Returning null for any other worker class lets WorkManager fall back to its default,
            // reflection-based creation.
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
                if (workerClassName == MemoryWorkManager::class.java.name) {
                    MemoryWorkManager(appContext, workerParameters, dataStore)
                } else null
        }).build()
}
