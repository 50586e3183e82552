package q7

import android.view.View

fun View.setContentAlpha(alpha: Float) {
    this.alpha = alpha
}
