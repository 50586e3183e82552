/*
 * SQLite helper that creates two tables on first open: excepted package names, and usage rows of
 * package, size and time.
 */
package repository

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's one database: the excepted apps and the memory each cleaned app freed. */
class AppDatabase(context: Context) : SQLiteOpenHelper(context, "ram_cleaner.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // package_name as primary key keeps each excepted package to one row; app_usage has no
        // key, so a package may have many rows.
        db.execSQL("CREATE TABLE exception (package_name TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE app_usage (package_name TEXT NOT NULL, size INTEGER NOT NULL, time INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
