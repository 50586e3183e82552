/*
 * Keeps the excepted package names in the exception table, read back in package-name order. Every
 * add or remove raises a version counter, and sources maps each new version to a fresh getSources
 * query, so collectors receive the whole list again after each change.
 */
package repository

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import model.AppItemSource

/** The apps that cleaning leaves alone. */
class ExceptionRepository(private val database: AppDatabase) {
    /**
     * A StateFlow emits only when its value changes, so each write raises it by one. A new
     * collector of sources gets one query at once for the current value.
     */
    private val version = MutableStateFlow(0)

    /** The excepted apps, again after every change. */
    val sources: Flow<List<AppItemSource>> = version.map { getSources() }

    fun getSources(): List<AppItemSource> =
        database.readableDatabase.query("exception", arrayOf("package_name"), null, null, null, null, "package_name")
            .use { c -> List(c.count) { c.moveToNext(); AppItemSource(c.getString(0)) } }

    fun add(items: List<AppItemSource>) {
        items.forEach {
            database.writableDatabase.insertWithOnConflict(
                "exception", null, ContentValues().apply { put("package_name", it.packageName) },
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
        // Raised once per call after all inserts, even when every insert was ignored as a
        // duplicate.
        version.value++
    }

    fun remove(item: AppItemSource) {
        database.writableDatabase.delete("exception", "package_name = ?", arrayOf(item.packageName))
        version.value++
    }
}
