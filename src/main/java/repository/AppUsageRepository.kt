/*
 * Writes usage records into the app_usage table with a separate insert for each record. It reads
 * them back for one package, keeping only the size and time columns.
 */
package repository

import android.content.ContentValues
import model.UsageRecord

/** The memory that each cleaned app freed, oldest first. */
class AppUsageRepository(private val database: AppDatabase) {
    fun insert(records: List<UsageRecord>) {
        records.forEach {
            database.writableDatabase.insert("app_usage", null, ContentValues().apply {
                put("package_name", it.packageName)
                put("size", it.size)
                put("time", it.time)
            })
        }
    }

    /**
     * The time bound is inclusive. Rows come back ordered by time, are read one by one into the
     * list, and use closes the cursor; no match gives an empty list.
     */
    fun getUsageSince(packageName: String, sinceMillis: Long): List<UsageRecord> =
        database.readableDatabase.query(
            "app_usage", arrayOf("size", "time"), "package_name = ? AND time >= ?",
            arrayOf(packageName, sinceMillis.toString()), null, null, "time"
        ).use { c -> List(c.count) { c.moveToNext(); UsageRecord(packageName, c.getLong(0), c.getLong(1)) } }
}
