/*
 * Posts a low-memory notification from a WorkManager CoroutineWorker, or skips silently. Each run
 * checks, in order, usage access, the "notification" preference, memory stats from StorageUtil,
 * and the time since "clean_time". It then compares the available memory share with the
 * "ram_available" preference. Preferences come from the injected DataStore through PreferenceItem
 * with fallback defaults. Every path returns Result.success(), so neither a skip nor a posted
 * notice asks WorkManager to retry.
 */
package com.mobile.oneui.presentation.worker.workmanager

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.grice.ramcleaner.R
import com.mobile.oneui.presentation.OneUIActivity
import com.mobile.oneui.presentation.feature.notification.CleanNowActivity

import preference.PreferenceItem

import android.util.Log

import util.NotificationHelper
import util.SoundSettings
import util.TimeUtil
import util.UsageAccessChecker

import memory.StorageUtil

/**
 *
 * 1. 목적
 * 메모리 상태를 확인하고, 설정 프리퍼런스를 확인한 후, 설정된 여유 공간 이하일 경우 알림을 보내 여유 공간을 확보하도록 유도합니다.
 *
 * 2. 조건
 * - 권한이 없거나 알림 설정이 꺼져 있으면 동작하지 않습니다.
 * - 디버그 모드인 경우, 마지막 정리 시간과 관계없이 동작합니다.
 */
class MemoryWorkManager(
    private val context: Context,
    private val workerParams: WorkerParameters,
    private val dataStore: DataStore<Preferences>
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {

        // The "DEBUG" input flag only bypasses the clean_time wait below; the permission,
        // preference and memory checks still apply.
        val isDebug = inputData.getBoolean("DEBUG", false)
        Log.d(TAG, "doWork $isDebug")

        val hasPermission = UsageAccessChecker.hasUsageAccess(context)

        if(!hasPermission) {
            Log.d(TAG, "no permission")
            return Result.success()
        }

        val isEnable = PreferenceItem(dataStore, "notification", true)
            .get()

        if (!isEnable) {
            Log.d(TAG, "doWork not enable")
            return Result.success()
        }

        val memory = StorageUtil.memoryStats(context)
        // memory.first is the divisor in the percentage below, so a zero total ends the run before
        // that division can throw.
        if (memory.first == 0L)  {
            Log.d(TAG, "doWork memory error")
            return Result.success()
        }

        val cleanTime = PreferenceItem(dataStore, "clean_time", 0L)
            .get()
        if (!isDebug) {
            // Outside debug runs, no notice is sent while less than half of TimeUtil.dayMillis has
            // passed since clean_time.
            if (System.currentTimeMillis() - cleanTime < TimeUtil.dayMillis / 2) {
                Log.d(TAG, "doWork no need")
                return Result.success()
            }
        }

        // 전체 대비 비율(%)
        val memoryValue = (memory.second * 100 / memory.first).toInt()
        // memoryValue is an integer percentage truncated toward zero, for example 1500 of 4000
        // gives 37. Without a stored threshold the default 100 is used.
        val memoryAvailable = PreferenceItem(dataStore, "ram_available", 100)
            .get()

        Log.d(TAG, "doWork value $memoryValue  ramAvailable = $memoryAvailable")

        // The threshold gets a margin of 5 points, so with ram_available 30 any value from 0 to 34
        // notifies, and with the default 100 any value under 105 does.
        if (memoryValue < (memoryAvailable+5 )) {
            val pendingIntent = PendingIntent.getActivity(
                context, 0, Intent(context, CleanNowActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )

            // The custom layout's actionCleanNow button opens CleanNowActivity, while tapping the
            // notification body opens OneUIActivity through the content intent.
            val contentView = RemoteViews(context.packageName, R.layout.notification)
            contentView.setOnClickPendingIntent(R.id.actionCleanNow, pendingIntent)
            contentView.setTextViewText(R.id.title, context.getString(R.string.low_memory, "$memoryValue%"))

            // Intent for OneUIActivity
            val intent = Intent(context, OneUIActivity::class.java)
            val pendingIntentForClickNotification = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE
            )

            val builder= NotificationCompat.Builder(context, NotificationHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_clean_notification)
                .setCustomContentView(contentView)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntentForClickNotification)

            // A sound is attached only when the ringer is in normal mode.
            if (SoundSettings.isRingerNormal(context)) builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id 2020 makes each new notice replace the previous one, and
            // setOnlyAlertOnce keeps a replacement from alerting again while the old one is still
            // shown.
            notificationManager.notify(2020, builder.build())
        }

        return Result.success()
    }

    companion object {
        private const val TAG = "RAM_TAG"
    }
}
