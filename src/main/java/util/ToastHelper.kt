/*
 * Shows a string resource as a short toast; Toast needs a thread with a Looper, such as the main
 * thread.
 */
package util

import android.content.Context
import android.widget.Toast

object ToastHelper {
    fun showToast(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }
}
