/*
 * A horizontal ProgressBar that animates its own progress through ProgressAnimation. Set the
 * duration before calling start.
 */
package widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The cleaning progress bar: start() fills it from 0 to 100 over the set duration. */
class CleanProgressBar(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {
    /**
     * Stays zero until set, so start without a duration jumps straight to max.
     */
    private var durationMillis = 0L

    fun setAnimationDuration(millis: Long) {
        durationMillis = millis
    }

    fun start() {
        startAnimation(ProgressAnimation(this, 0f, max).apply { duration = durationMillis })
    }
}
