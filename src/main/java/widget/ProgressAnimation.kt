/*
 * A view Animation that does not transform the view but sets a ProgressBar's progress on every
 * frame.
 */
package widget

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

/** Moves the bar's progress from [from] to [to] over the animation's duration. */
class ProgressAnimation(private val progressBar: ProgressBar, private val from: Float, private val to: Int) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // A linear blend, truncated: from 0 to 100 at interpolatedTime 0.255 gives 25.5, which
        // becomes 25.
        progressBar.progress = (from + (to - from) * interpolatedTime).toInt()
    }
}
