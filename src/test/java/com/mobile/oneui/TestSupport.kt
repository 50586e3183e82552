/*
 * Shared helpers for the Robolectric tests. They set memory, usage access and installed apps
 * through shadows, read and write the app's DataStore, start the app and tap views. waitUntil
 * underlies every wait: it advances the paused main looper in 50 ms steps while real background
 * threads keep running.
 */
package com.mobile.oneui

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import androidx.datastore.preferences.core.Preferences
import org.robolectric.RuntimeEnvironment
import com.grice.ramcleaner.R
import com.mobile.oneui.presentation.OneUIActivity
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.time.Duration

val app: OneUIApplication get() = RuntimeEnvironment.getApplication() as OneUIApplication

/** Runs the main looper, and lets background work go on, until [done] holds. */
fun waitUntil(timeoutMillis: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        // Throws IllegalStateException with "timed out" once the deadline passes. done is checked
        // first, so a condition that already holds never fails.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Advances the looper clock by 50 ms and runs what falls due; the 10 ms sleep gives real
        // threads, such as coroutine dispatchers, wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

const val GIB = 1L shl 30

/** Starts the app as a launcher would, on a device with [total] bytes of memory, [available] of them free. */
fun startApp(total: Long = 4 * GIB, available: Long = GIB): OneUIActivity {
    // Memory is set before the activity is created, so its first reading sees these values.
    setMemory(total, available)
    // setup runs create, start, postCreate, resume and visible; the wait then makes every test
    // begin on the dashboard.
    return Robolectric.buildActivity(OneUIActivity::class.java).setup().get().also { activity ->
        waitUntil { activity.getNavController().currentDestination?.id == R.id.dashboardFragment }
    }
}

/**
 * Reads the current DataStore snapshot; a key that was never written gives null.
 */
fun <T> stored(key: Preferences.Key<T>): T? = runBlocking { app.dataStore.data.first()[key] }

/**
 * MODE_ALLOWED is the only mode hasUsageAccess accepts.
 */
fun grantUsageAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)

/**
 * Replaces the whole MemoryInfo, so fields not set here read as zero or false.
 */
fun setMemory(total: Long, available: Long) = shadowOf(app.getSystemService(ActivityManager::class.java))
    .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = total; availMem = available })

/** Installs a launchable app named [label], used in the foreground for [usedMillis] an hour ago. */
fun installApp(packageName: String, label: String, usedMillis: Long = 0) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
    })
    val activity = ComponentName(packageName, "$packageName.Main")
    pm.addActivityIfNotPresent(activity)
    // The launcher intent filter makes the app appear in queries for launchable activities.
    pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // With usedMillis 0 no usage stats are added, so the app has no foreground time.
    if (usedMillis > 0) {
        val now = System.currentTimeMillis()
        // The stats span the last hour, from now minus 3,600,000 ms to now.
        shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as android.app.usage.UsageStatsManager).addUsageStats(
            android.app.usage.UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName(packageName).setTotalTimeInForeground(usedMillis)
                .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now).setLastTimeUsed(now).build()
        )
    }
}

/** Waits for the view [id] to show in [activity], then taps it. */
fun tap(activity: android.app.Activity, id: Int) {
    waitUntil { activity.findViewById<android.view.View>(id)?.isShown == true }
    activity.findViewById<android.view.View>(id)!!.performClick()
}

/**
 * Blocks until edit has written the value to the DataStore.
 */
fun <T> store(key: Preferences.Key<T>, value: T) = runBlocking { app.dataStore.edit { it[key] = value } }

/**
 * MODE_IGNORED makes hasUsageAccess return false.
 */
fun denyUsageAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)

/** An activity manager whose kills free 20 MiB of memory each, as a real kill of a cached app does. */
@Implements(ActivityManager::class)
class FreeingActivityManager : ShadowActivityManager() {
    @Implementation
    override fun killBackgroundProcesses(packageName: String?) {
        super.killBackgroundProcesses(packageName)
        // Reads the memory this shadow currently reports and adds 20 MiB to availMem while
        // totalMem stays the same; two kills starting from 1 GiB free leave 1 GiB plus 40 MiB
        // free.
        val info = ActivityManager.MemoryInfo().also { getMemoryInfo(it) }
        setMemory(info.totalMem, info.availMem + 20 * MIB)
    }
}

const val MIB = 1L shl 20
