/*
 * Context helpers that look up an installed app's icon and label by package name, and show short
 * or long toasts.
 */
package extension

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.widget.Toast

fun Context.getAppIcon(packageName: String): Drawable? = try {
    packageManager.getApplicationIcon(packageName)
} catch (e: PackageManager.NameNotFoundException) {
    null
}

fun Context.getAppName(packageName: String): String = try {
    packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
} catch (e: PackageManager.NameNotFoundException) {
    // Falls back to the package name itself, so an unknown package still shows a label.
    packageName
}

fun Context.showToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun Context.showToastLong(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
