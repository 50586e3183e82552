/*
 * Chooses recently used apps, kills their background processes and reports progress and the change
 * in memory. scanApps runs ScanTask on the io dispatcher. Without usage access, ScanTask posts an
 * empty list and stops. Otherwise it ranks the eligible packages by the largest size recorded for
 * them in the last three days and posts the top ten to cachedProcesses. After a one-second delay
 * it calls cleanMemory, which reads that list, so cleaning depends on the posted value.
 */
package com.mobile.oneui.presentation.feature.notification

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import common.AppItemHolder
import preference.PreferenceItem
import memory.StorageUtil
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import mapper.AppItemMapper
import model.AppItem
import model.CleanState
import model.CleanedApp
import repository.AppUsageRepository
import repository.ExceptionRepository
import util.PackageSizeReader
import util.TimeUtil
import util.UsageAccessChecker

class CleanNowViewModel(
    private val io: CoroutineDispatcher,
    private val dataStore: DataStore<Preferences>,
    private val exceptionRepository: ExceptionRepository,
    val remoteConfig: FirebaseRemoteConfig,
    private val appUsageRepository: AppUsageRepository,
) : BaseViewModel(io) {

    val premiumPref = PreferenceItem(dataStore, "premium", true)
    val autoClosePref = PreferenceItem(dataStore, "auto_close", true)
    /**
     * Until a clean is stored, the scan window starts two days before this view model was created.
     */
    val cleanTimePref = PreferenceItem(dataStore, "clean_time", System.currentTimeMillis() - 2 * TimeUtil.dayMillis)

    val state = MutableStateFlow(CleanState.LOADING)
    val eventFlow = MutableSharedFlow<Int>()
    val progressFlow = MutableSharedFlow<Pair<Int, Long>>()

    val cachedProcesses = AppItemHolder()
    val delayMillis = 400L
    var nativeAd: NativeAd? = null

    fun loadNativeAd(activity: Activity) {
        scope.launch(io) {
            val rawId = remoteConfig.getString("ram_na_dialog")
            val isPremium = premiumPref.get()
            // The ad loads only for non-premium users and only while none is held; with no stored
            // value, premiumPref reads as premium, so no ad loads.
            if (!isPremium && nativeAd == null) {
                nativeAd = loadAd(activity, rawId)
            }
        }
    }

    fun cleanMemory(context: Context) {
        viewModelScope.launch(io) {
            // Stored before any process is killed, so the next scan only reads usage since this
            // clean started.
            cleanTimePref.set(System.currentTimeMillis())
            val before = StorageUtil.memoryStats(context).second
            val cleanedList = mutableListOf<CleanedApp>()
            val apps = cachedProcesses.value.orEmpty()

            state.emit(CleanState.CLEANING)
            apps.forEachIndexed { index, app ->
                val memBefore = StorageUtil.availableMemory(context)
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                am.killBackgroundProcesses(app.packageName)
                delay(delayMillis)
                // The difference can be negative if other memory use grows during the 400 ms wait;
                // such apps are not recorded.
                val freed = StorageUtil.availableMemory(context) - memBefore
                // Only apps that freed at least 10 MB are recorded
                if (freed >= 10 * 1024 * 1024L) {
                    cleanedList += CleanedApp(app.packageName, freed, System.currentTimeMillis())
                }
                // Integer percentage of apps processed: with 3 apps it emits 33, 66, 100; an empty
                // list skips the loop, so no division by zero happens.
                eventFlow.emit(((index + 1) * 100) / apps.size)
            }

            appUsageRepository.insert(cleanedList.map { AppItemMapper.toUsageRecord(it) })

            // Pairs the number of apps attempted with the change in the second value of
            // memoryStats between the start and the end of the clean.
            progressFlow.emit(apps.size to (StorageUtil.memoryStats(context).second - before))
            state.emit(CleanState.READY)
        }
    }

    fun scanApps(context: Context) {
        viewModelScope.launch(io) {
            ScanTask(context, this@CleanNowViewModel).runSuspend()
        }
    }

    private class ScanTask(
        private val context: Context,
        private val model: CleanNowViewModel
    ) {
        suspend fun runSuspend() {
            if (!UsageAccessChecker.hasUsageAccess(context)) {
                model.cachedProcesses.postValue(emptyList())
                return
            }

            val excluded = model.exceptionRepository.getSources().map { it.packageName }
            val pm = context.packageManager
            val since = model.cleanTimePref.get()
            // Keeps only packages that have a launch intent, are not this app and are not in the
            // exception list.
            val packageMap = PackageSizeReader.readUsage(context, since)
                .filter { (pkg, _) ->
                    pm.getLaunchIntentForPackage(pkg) != null &&
                            pkg != context.packageName &&
                            !excluded.contains(pkg)
                }

            val appItems = packageMap.keys.map { pkg ->
                val usage = model.appUsageRepository.getUsageSince(
                    pkg,
                    System.currentTimeMillis() - 3 * TimeUtil.dayMillis
                )
                // The largest size among this package's records from the last three days, or 0
                // when there are none.
                val maxUsage = usage.takeIf { it.isNotEmpty() }?.maxOf { it.size } ?: 0L
                AppItem(pkg, maxUsage, true)
            }

            val sorted = appItems.sortedWith(CacheSizeComparator())
            // Keeps at most the ten largest items; with ten or fewer, the whole sorted list is
            // used.
            val final = if (sorted.size > 10) sorted.subList(0, 10) else sorted
            model.cachedProcesses.postValue(final)
            delay(1000)
            model.cleanMemory(context)
        }

        class CacheSizeComparator : Comparator<AppItem> {
            override fun compare(o1: AppItem, o2: AppItem): Int {
                // Comparing o2 to o1 sorts by size in descending order.
                return o2.size.compareTo(o1.size)
            }
        }
    }
}
