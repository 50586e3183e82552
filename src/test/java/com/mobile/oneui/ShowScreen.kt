/*
 * Walks the view tree depth first from the window's decor view and prints the text of each shown
 * TextView that is not empty; it asserts nothing.
 */
package com.mobile.oneui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.grice.ramcleaner.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start example: runs the app in Robolectric and prints the texts on its screen. */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {
    @Test
    fun show() {
        val activity = startApp()
        // Waits for contentLayout to show, so that its texts are there to print.
        waitUntil { activity.findViewById<View>(R.id.contentLayout)?.isShown == true }
        fun print(view: View) {
            if (view is TextView && view.isShown && view.text.isNotEmpty()) println(view.text)
            if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        }
        print(activity.window.decorView)
    }
}
