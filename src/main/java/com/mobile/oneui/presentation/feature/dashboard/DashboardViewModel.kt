/*
 * Drives a dashboard that lists recently used launchable apps, lets the user select them, and
 * kills their background processes while reporting progress and the change in memory. loadAppList
 * fills appItems, toggleItem flips selections, and cleanMemory consumes the selected items,
 * emitting cleanState, cleanProgress and dialogState in that order. The memory stats in
 * appItemsHolder, refreshed by finishCleanState and cleanMemory, give cleanMemory its baseline.
 * Settings stored in dataStore gate ad loading, and loaded ads are cached in the nativeAd and
 * interstitialAd fields.
 */
package com.mobile.oneui.presentation.feature.dashboard

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mapper.AppItemMapper
import memory.StorageUtil
import model.AppItem
import model.CleanState
import model.CleanedApp
import preference.AppItemHolder
import preference.PreferenceItem
import repository.AppUsageRepository
import repository.ExceptionRepository
import util.PackageSizeReader
import util.TimeUtil
import util.UsageAccessChecker

class DashboardViewModel(
    private val io: CoroutineDispatcher,
    private val dataStore: DataStore<Preferences>,
    private val exceptionRepository: ExceptionRepository,
    private val appUsageRepository: AppUsageRepository,
    val remoteConfig: FirebaseRemoteConfig,
    ) : BaseViewModel() {
    var nativeAd: NativeAd? = null

    var interstitialAd: InterstitialAd? = null

    /**
     * Built with true; whenever it reads true, loadInterstitialAd drops the interstitial and
     * ClassifiedFlow passes null downstream.
     */
    val premiumSetting by lazy { PreferenceItem(dataStore, "premium", true) }
    /**
     * Read by loadInterstitialAd as the start of a 120-minute window in which no interstitial is
     * loaded.
     */
    val showInExceptionSetting by lazy { PreferenceItem(dataStore, "show_in_exception", System.currentTimeMillis()) }
    /**
     * Built with a time two days before this view model is created, so a first loadAppList reads
     * usage from about the last two days.
     */
    val cleanTimeSetting =
        PreferenceItem(
            dataStore,
            "clean_time",
            System.currentTimeMillis() - TimeUtil.dayMillis * 2,
        )
    val notificationSetting = PreferenceItem(dataStore, "notification", true)
    val autoCloseSetting = PreferenceItem(dataStore, "auto_close", true)
    val cleanState = MutableStateFlow(CleanState.LOADING)
    val loadingState = MutableSharedFlow<Boolean>()
    val appItemsHolder: AppItemHolder = AppItemHolder()

    val appItems: MutableStateFlow<List<AppItem>> = MutableStateFlow(listOf())
    val cleanProgress = MutableSharedFlow<Int>()
    // Number of cleaned apps and the change in memory
    val dialogState = MutableSharedFlow<Pair<Int, Long>>()
    /**
     * Pause after each kill before memory is measured again, giving the system time to free it.
     */
    var delayMs = 400L
        private set

    /**
     * Matches on packageName and replaces the item with a new AppItem that keeps its size; the
     * flipped value comes from the passed item, not from the current list entry.
     */
    fun toggleItem(item: AppItem, index: Int) {
        viewModelScope.launch(io) {
            val selected = !item.isSelected
            appItems.emit(appItems.value.map {
                if (it.packageName == item.packageName) {
                    AppItem(it.packageName, it.size, isSelected = selected)
                } else {
                    it
                }
            })
        }
    }

    fun updateShowInExceptionTime() {
        scope.launch(io) {
            showInExceptionSetting.set(System.currentTimeMillis())
        }
    }

    /**
     * Waits 1050 ms after storing the stats before READY and loadingState true are emitted.
     */
    fun finishCleanState(context: Context) {
        viewModelScope.launch(io) {
            appItemsHolder.value = StorageUtil.memoryStats(context)
            delay(1050)
            cleanState.emit(CleanState.READY)
            loadingState.emit(true)
        }
    }

    fun loadInterstitialAd(activity: Activity) {
        scope.launch(io) {
            val showInException = showInExceptionSetting.get()
            val isEnoughApp = appItems.value.size > 5
            // Example: not premium, last exception view three hours ago and 8 apps gives false, so
            // an ad loads; a view one hour ago, or 5 apps, gives true and clears the field.
            val state =
                premiumSetting.get() || System.currentTimeMillis() - showInException <=
                        TimeUtil.minuteMillis() * 120 || !isEnoughApp
            if (state) {
                interstitialAd = null
            } else {
                val inAdId = remoteConfig.getString("rc_ad_in")
                // An ad already cached is kept until resetInterstitialAd clears it.
                if (interstitialAd != null) {
                    Log.d("DashboardViewModel", " callLoadInAd ad existed")
                } else {
                    // Loading runs on the main dispatcher, and the result replaces the field.
                    interstitialAd = withContext(Dispatchers.Main) {
                        loadInterstitial(activity, inAdId)
                    }
                }
            }
        }
    }


    fun resetInterstitialAd() {
        interstitialAd = null
    }

    /**
     * A cached ad is emitted once with no new load; otherwise the loaded ads pass through
     * ClassifiedFlow, which updates the cache.
     */
    fun getNativeAdFlow(activity: Activity) = if (nativeAd != null) {
        flow { emit(nativeAd) }
    } else {
        val id = remoteConfig.getString("rc_ad_na")
        ClassifiedFlow(
            loadNativeAds(activity, id),
            this@DashboardViewModel
        ).flowOn(io)
    }

    fun cleanMemory(context: Context) {
        viewModelScope.launch (io) {
            // Stored first, so the next loadAppList only counts usage after this clean.
            cleanTimeSetting.set(System.currentTimeMillis())
            // Baseline is the second component of the last stats pair, or 0 if none have been read
            // yet.
            val before = appItemsHolder.value?.second ?: 0
            val cleaned = mutableListOf<CleanedApp>()
            val selectedItem = appItems.value.filter {
                it.isSelected
            }
            cleanState.emit(CleanState.CLEANING)

            // Apps are handled one after another, each measured between its own kill and delay.
            selectedItem.forEachIndexed { index, item ->
                val memBefore = StorageUtil.availableMemory(context)
                val am =
                    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                am.killBackgroundProcesses(item.packageName)
                delay(delayMs)
                // update package size at cleaned time
                val delta = StorageUtil.availableMemory(context) - memBefore
                // Only a gain of at least 10 MiB (10,485,760 bytes) is recorded as a cleaned app.
                if (delta >= 10 * 1024 * 1024) {
                    cleaned += CleanedApp(item.packageName, delta, System.currentTimeMillis())
                }
                // Integer percent: with 3 selected apps this emits 33, 66, then 100.
                cleanProgress.emit((index + 1) * 100 / selectedItem.size)
            }
            val usageEntities = cleaned.map { AppItemMapper.toUsageRecord(it) }
            appUsageRepository.insert(usageEntities)
            // The list is emptied, so appItems needs another loadAppList to show apps again.
            appItems.emit(listOf())
            val after = StorageUtil.memoryStats(context)
            appItemsHolder.value = after
            // Pair of the selected count and the memory change against the baseline.
            dialogState.emit(Pair(selectedItem.size, after.second - before))

            cleanState.emit(CleanState.READY)
        }
    }

    fun loadAppList(context: Context) {
        viewModelScope.launch(io) {
            // Without usage access the list is emptied and nothing else is read.
            if (!UsageAccessChecker.hasUsageAccess(context)) {
                appItems.emit(listOf())
                return@launch
            }

            val allExceptionApp = exceptionRepository.getSources()
            val excepted = allExceptionApp.map { it.packageName }
            val myPackage = context.packageName
            val pm = context.packageManager

            val rawUsageMs = PackageSizeReader.readUsage(context, cleanTimeSetting.get())

            // keep launchers only, skip self & excepted apps
            val usable = rawUsageMs.filterKeys {
                pm.getLaunchIntentForPackage(it) != null && it != myPackage && !excepted.contains(it)
            }
            // Each app takes its size from its recorded usage over the last three days.
            val list = usable.keys.mapNotNull { pkg ->
                val sizeHistory =
                    appUsageRepository.getUsageSince(
                        packageName = pkg,
                        sinceMillis = System.currentTimeMillis() - TimeUtil.dayMillis * 3
                    )

                // The last entry of the history is used; an app with no records gets 0 and sorts
                // last.
                val size =  sizeHistory.map { it.size }.lastOrNull() ?: 0L
                AppItem(pkg, size, true)
            }
            val sorted = list.sortedWith(AppSizeComparator())
            // Keeps the 12 largest sizes; shorter lists are kept whole.
            val cut = if (sorted.size > 12) sorted.subList(0, 12) else sorted
            appItems.emit(cut)

        }
    }

    /**
     * Arguments are swapped, so larger sizes sort first.
     */
    private class AppSizeComparator : Comparator<AppItem> {
        override fun compare(o1: AppItem, o2: AppItem): Int {
            return compareValues(o2.size, o1.size)
        }
    }


    /**
     * Wraps the native ad flow so every emission goes through the premium check before reaching
     * the collector.
     */
    private class ClassifiedFlow(
        private val upstream: Flow<NativeAd?>,
        private val model: DashboardViewModel
    ) : Flow<NativeAd?> {
        override suspend fun collect(collector: FlowCollector<NativeAd?>) {
            upstream.collect(ClassifiedFlowCollector(collector, model))
        }

        private class ClassifiedFlowCollector(
            private val downstream: FlowCollector<NativeAd?>,
            private val model: DashboardViewModel
        ) : FlowCollector<NativeAd?> {

            /**
             * When premium reads true, the cache is cleared and null is emitted; otherwise the
             * value is cached in nativeAd and passed on.
             */
            override suspend fun emit(value: NativeAd?) {
                val premiumDs = model.premiumSetting.get()
                Log.i("DashboardViewModel", "premiumDS $premiumDs  ${value == null}")
                val newValue: NativeAd?
                if (model.premiumSetting.get()) {
                    model.nativeAd = null
                    newValue = null
                } else {
                    model.nativeAd = value
                    newValue = value
                }
                downstream.emit(newValue)
            }
        }
    }
}
