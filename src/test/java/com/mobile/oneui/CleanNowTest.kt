/*
 * Tests the memory worker and the clean-now screen under Robolectric. runWorker calls the worker's
 * doWork directly with a DEBUG flag. The tests then check the shadow NotificationManager for
 * notice 2020 and check app_usage for what a clean recorded.
 */
package com.mobile.oneui

import android.app.NotificationManager
import android.content.Context
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.grice.ramcleaner.R
import com.mobile.oneui.presentation.OneUIActivity
import com.mobile.oneui.presentation.feature.notification.CleanNowActivity
import com.mobile.oneui.presentation.worker.workmanager.MemoryWorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import util.NotificationHelper

@RunWith(RobolectricTestRunner::class)
class CleanNowTest {
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun runWorker(debug: Boolean) = runBlocking {
        // The worker is built through the application's own worker factory, and runBlocking waits
        // for the suspending doWork; no WorkManager queue is involved.
        TestListenableWorkerBuilder<MemoryWorkManager>(app).setWorkerFactory(app.workManagerConfiguration.workerFactory)
            .setInputData(workDataOf("DEBUG" to debug)).build().doWork()
    }

    @Test
    fun lowMemoryNoticeWaitsHalfADayAfterACleanUnlessDebug() {
        grantUsageAccess()
        setMemory(4 * GIB, GIB / 2)
        NotificationHelper.showNotification(app)
        // A clean is stored as just now, with 512 MiB free of 4 GiB; with debug off the worker
        // succeeds but posts nothing.
        store(longPreferencesKey("clean_time"), System.currentTimeMillis())
        assertEquals(ListenableWorker.Result.success(), runWorker(debug = false))
        assertNull(shadowOf(notifications).getNotification(2020))

        // The same state with DEBUG true does post the notice, on channel 1202, with a content
        // intent that opens OneUIActivity.
        runWorker(debug = true)
        val notice = shadowOf(notifications).getNotification(2020)
        assertEquals("1202", notice.channelId)
        assertEquals(OneUIActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
    }

    /**
     * FreeingActivityManager makes each kill add 20 MiB of free memory.
     */
    @Test
    @Config(shadows = [FreeingActivityManager::class])
    fun cleanNowCleansTheUsedAppsAndCloses() {
        grantUsageAccess()
        setMemory(4 * GIB, GIB)
        installApp("app.a", "A", usedMillis = 60_000)
        installApp("app.b", "B", usedMillis = 60_000)
        // A notice posted beforehand, which starting CleanNowActivity must cancel.
        notifications.notify(2020, android.app.Notification())
        val activity = Robolectric.buildActivity(CleanNowActivity::class.java).setup().get()
        assertNull(shadowOf(notifications).getNotification(2020))
        waitUntil { activity.isFinishing }
        // Two apps killed at 20 MiB each give the 40 MiB freed in the toast text.
        assertEquals(activity.getString(R.string.clean_ram_done_sum, 2, android.text.format.Formatter.formatShortFileSize(activity, 40 * MIB)),
            ShadowToast.getTextOfLatestToast())
        // Each app's record holds what its own kill freed, 20 MiB, not the total.
        assertEquals(20 * MIB, app.appUsageRepository.getUsageSince("app.b", 0).single().size)
    }

    @Test
    fun cleanNowWithoutUsageAccessListsAndCleansNothing() {
        denyUsageAccess()
        setMemory(4 * GIB, GIB)
        installApp("app.a", "A", usedMillis = 60_000)
        val activity = Robolectric.buildActivity(CleanNowActivity::class.java).setup().get()
        // Nothing is expected to happen, so there is no condition to wait for; a fixed pause and
        // one main-looper idle give background work time to act.
        Thread.sleep(1500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.itemCount)
        // Nothing was killed, so no usage record exists for app.a.
        assertTrue(app.appUsageRepository.getUsageSince("app.a", 0).isEmpty())
    }
}
