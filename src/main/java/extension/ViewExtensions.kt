/*
 * Sets a view's alpha, from 0 transparent to 1 opaque.
 */
package extension

import android.view.View

fun View.setContentAlpha(alpha: Float) {
    this.alpha = alpha
}
