/*
 * Turns a byte count into a short, localized size string.
 */
package formatter

import android.content.Context
import android.text.format.Formatter

fun Context.formatMemorySize(bytes: Long): String = Formatter.formatShortFileSize(this, bytes)
