/*
 * Reads memory figures from ActivityManager: memoryStats gives three numbers, availableMemory only
 * the free part.
 */
package memory

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object StorageUtil {
    private fun memoryInfo(context: Context) = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

    /**
     * (memory the system can use, available memory, the device's whole memory). The whole memory is
     * the advertised size where the system reports it, so the part reserved by the system shows.
     */
    fun memoryStats(context: Context): Triple<Long, Long, Long> {
        val info = memoryInfo(context)
        // Example: totalMem 7.5 GB and advertisedMem 8 GB on API 34 give 8 GB here; below API 34
        // there is no advertisedMem, so the third value equals the first.
        val whole = if (Build.VERSION.SDK_INT >= 34) maxOf(info.advertisedMem, info.totalMem) else info.totalMem
        return Triple(info.totalMem, info.availMem, whole)
    }

    fun availableMemory(context: Context): Long = memoryInfo(context).availMem
}
