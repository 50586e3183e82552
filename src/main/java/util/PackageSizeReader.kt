/*
 * Turns aggregated usage stats, from sinceMillis until now, into a map from package name to
 * foreground milliseconds.
 */
package util

import android.app.usage.UsageStatsManager
import android.content.Context

object PackageSizeReader {
    /** Package name to foreground time (ms) for each app used since [sinceMillis]. */
    fun readUsage(context: Context, sinceMillis: Long): Map<String, Long> {
        val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Packages with no foreground time in the window are dropped.
        return usageStats.queryAndAggregateUsageStats(sinceMillis, System.currentTimeMillis())
            .mapValues { it.value.totalTimeInForeground }
            .filterValues { it > 0 }
    }
}
