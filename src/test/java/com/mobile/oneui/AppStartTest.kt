/*
 * Checks the launched app: the dashboard shows with night mode on, a show_in_exception time
 * stored, premium false and the bottom navigation visible. It then goes through settings to
 * exceptions, where the navigation bar hides, and back to the dashboard, where one more back
 * finishes the activity.
 */
package com.mobile.oneui

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import com.grice.ramcleaner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsOnWelcomeThenDashboardAndBackCloses() {
        val activity = startApp()
        val nav = activity.getNavController()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertNotNull(stored(longPreferencesKey("show_in_exception")))
        // No previous entry means the dashboard is the root of the back stack.
        assertEquals(null, nav.previousBackStackEntry)
        assertEquals(false, stored(booleanPreferencesKey("premium")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.navView)!!.visibility)

        tap(activity, R.id.settingsFragment)
        waitUntil { nav.currentDestination?.id == R.id.settingsFragment }
        tap(activity, R.id.exceptionsRow)
        waitUntil { nav.currentDestination?.id == R.id.exceptionsFragment }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.navView)!!.visibility)

        // The first back goes from exceptions to settings, and the second from settings to the
        // dashboard.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { nav.currentDestination?.id == R.id.dashboardFragment }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
