/*
 * Drives the dashboard: the memory panel, the usage-access row, the list of used apps, cleaning
 * with its dialog or toast, the review prompt and premium. appList and row read the list's
 * RecyclerView and its row views.
 */
package com.mobile.oneui

import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.grice.ramcleaner.R
import com.mobile.oneui.databinding.RowAppCacheBinding
import com.mobile.oneui.presentation.OneUIActivity
import dialog.NativeAdDialog
import model.AppItemSource
import model.UsageRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import review.ReviewDialogFragment

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private fun OneUIActivity.appList() = findViewById<RecyclerView>(R.id.rvUsageRam)!!

    /**
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, so tests wait
     * for the holder before calling this.
     */
    private fun OneUIActivity.row(position: Int) =
        RowAppCacheBinding(appList().findViewHolderForAdapterPosition(position)!!.itemView)

    @Test
    fun memoryPanelShowsStatsAndKeepsSmallestFreePercent() {
        val activity = startApp(total = 4 * GIB, available = GIB)
        // 1 GiB free of 4 GiB is 25 percent, the value expected under ram_available.
        waitUntil { stored(intPreferencesKey("ram_available")) == 25 }
        assertEquals(android.text.format.Formatter.formatShortFileSize(activity, GIB),
            activity.findViewById<TextView>(R.id.ramFreeText)!!.text)
        assertTrue(activity.findViewById<TextView>(R.id.ramUsedText)!!.text.startsWith("Used "))
    }

    @Test
    fun withoutUsageAccessTheRequestRowOpensItsSettings() {
        denyUsageAccess()
        val activity = startApp()
        // Without usage access, the main content is drawn at half opacity.
        assertEquals(0.5f, activity.findViewById<View>(R.id.mainContainer)!!.alpha)
        tap(activity, R.id.dataUsageLayout)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun listsAtMostTwelveUsedAppsLargestFirstAndTogglesThem() {
        grantUsageAccess()
        (1..14).forEach { installApp("app.n$it", "App $it", usedMillis = 60_000) }
        // Of the fourteen used apps installed above, app.n14 is excepted, which leaves thirteen
        // for a list expected to hold twelve.
        app.exceptionRepository.add(listOf(AppItemSource("app.n14")))
        // A 30 MiB record puts App 7 first, while a row without a record shows the analyzing text
        // and starts checked.
        app.appUsageRepository.insert(listOf(UsageRecord("app.n7", 30 * MIB, System.currentTimeMillis())))
        val activity = startApp()
        waitUntil { activity.appList().adapter!!.itemCount == 12 && activity.appList().findViewHolderForAdapterPosition(1) != null }
        assertEquals("App 7", activity.row(0).appName.text)
        assertEquals(activity.getString(R.string.analyzing), activity.row(1).appSize.text)
        assertTrue(activity.row(1).checkBox.isChecked)
        assertEquals(0, activity.findViewById<android.view.ViewGroup>(R.id.nativeAdContainer)!!.childCount)

        // The click on the row's area reaches the checkbox only after some looper work, hence the
        // wait.
        activity.row(0).clickArea.performClick()
        waitUntil { !activity.row(0).checkBox.isChecked }
        assertTrue(activity.findViewById<View>(R.id.btnClean)!!.isEnabled)
    }

    /**
     * auto_close is stored false before start, and each of the two kills frees 20 MiB through
     * FreeingActivityManager.
     */
    @Test
    @Config(shadows = [FreeingActivityManager::class])
    fun cleanKillsCheckedAppsRecordsThemAndReportsInTheDialog() {
        grantUsageAccess()
        store(booleanPreferencesKey("auto_close"), false)
        installApp("app.a", "A", usedMillis = 60_000)
        installApp("app.b", "B", usedMillis = 60_000)
        val activity = startApp()
        waitUntil { activity.appList().adapter!!.itemCount == 2 }
        tap(activity, R.id.btnClean)
        waitUntil { activity.supportFragmentManager.findFragmentByTag("NativeAdDialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("NativeAdDialog") as NativeAdDialog
        // A non-cancelable dialog is not dismissed by back or by a tap outside it.
        assertFalse(dialog.isCancelable)
        // Each kill freed 20 MiB, so both apps are recorded.
        listOf("app.a", "app.b").forEach { assertEquals(20 * MIB, app.appUsageRepository.getUsageSince(it, 0).single().size) }
        waitUntil { activity.appList().adapter!!.itemCount == 0 }
    }

    @Test
    fun cleanFreeingNothingSaysDoneAndTheFifthCleanAsksForAReview() {
        grantUsageAccess()
        // review_count starts at 5; after this clean the review dialog must show and the stored
        // count must become -1.
        store(intPreferencesKey("review_count"), 5)
        installApp("app.a", "A", usedMillis = 60_000)
        val activity = startApp()
        // The start requested POST_NOTIFICATIONS, as the dashboard's onScreenReady does when the
        // permission is missing on API 33 and up.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        waitUntil { activity.appList().adapter!!.itemCount == 1 }
        // Without FreeingActivityManager, the kill frees nothing, so the toast is clean_done
        // rather than a freed amount.
        tap(activity, R.id.btnClean)
        waitUntil { activity.supportFragmentManager.findFragmentByTag("ReviewDialogFragment") is ReviewDialogFragment }
        assertEquals(activity.getString(R.string.clean_done), ShadowToast.getTextOfLatestToast())
        waitUntil { stored(intPreferencesKey("review_count")) == -1 }
    }

    @Test
    fun premiumHidesTheAdAndTheLoadedScreenSchedulesTheMemoryCheck() {
        // Installs the test WorkManager with the app's configuration, so the memory_check that was
        // enqueued can be queried.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
        // Product "1" gets status 1, after which the app is expected to store premium as true and
        // hide the ad container.
        app.billingConnection.setStatus("1", 1)
        val activity = startApp()
        waitUntil { stored(booleanPreferencesKey("premium")) == true }
        waitUntil { activity.findViewById<View>(R.id.nativeAdContainer)!!.visibility == View.GONE }
        waitUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork("memory_check").get().isNotEmpty() }
        // The channel exists once showNotification has run for the loaded screen.
        assertTrue(activity.getSystemService(android.app.NotificationManager::class.java)!!.getNotificationChannel("1202") != null)
    }
}
