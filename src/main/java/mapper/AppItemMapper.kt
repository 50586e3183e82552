/*
 * Turns a cleaned app into a usage record, its freed bytes becoming size.
 */
package mapper

import model.CleanedApp
import model.UsageRecord

object AppItemMapper {
    fun toUsageRecord(app: CleanedApp) = UsageRecord(app.packageName, app.freed, app.time)
}
