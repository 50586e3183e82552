/*
 * Sets up the background memory check. It registers a high-importance notification channel and
 * enqueues MemoryWorkManager to run hourly under the unique name memory_check.
 */
package util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.grice.ramcleaner.R
import com.mobile.oneui.presentation.worker.workmanager.MemoryWorkManager
import java.util.concurrent.TimeUnit

object NotificationHelper {
    const val CHANNEL_ID = "1202"

    /** Creates the low-memory channel and schedules the periodic memory check once. */
    fun showNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists is allowed and keeps the user's settings for it,
        // so repeated calls are harmless.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH)
        )
        // KEEP leaves an already enqueued memory_check untouched, so repeated calls neither
        // duplicate the job nor restart its hourly period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "memory_check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<MemoryWorkManager>(1, TimeUnit.HOURS).build()
        )
    }
}
