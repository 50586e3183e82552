/*
 * Covers settings and the screens it opens. open taps the settings tab, then a row, and waits for
 * the target destination. rows waits until a RecyclerView is shown, holds exactly count items and
 * has laid out the last one, then returns each row's item view.
 */
package com.mobile.oneui

import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.recyclerview.widget.RecyclerView
import com.grice.ramcleaner.R
import com.mobile.common.databinding.RowDonateBinding
import com.mobile.oneui.databinding.RowChooseAppBinding
import com.mobile.oneui.databinding.RowExceptionBinding
import com.mobile.oneui.presentation.OneUIActivity
import model.AppItemSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Settings and the screens it opens: exceptions, the app chooser and donate. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun OneUIActivity.open(row: Int, screen: Int) {
        tap(this, R.id.settingsFragment)
        tap(this, row)
        waitUntil { getNavController().currentDestination?.id == screen }
    }

    private fun OneUIActivity.rows(list: Int, count: Int): List<View> {
        waitUntil { findViewById<View>(list)?.isShown == true }
        val rv = findViewById<RecyclerView>(list)!!
        // With count 0 only the item count is checked; otherwise the last position must also have
        // a view holder.
        waitUntil { rv.adapter?.itemCount == count && (count == 0 || rv.findViewHolderForAdapterPosition(count - 1) != null) }
        return List(count) { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun exceptionsListRemovesAndAddsAppsThroughTheChooser() {
        installApp("app.a", "Alpha")
        installApp("app.b", "Beta")
        // app.a starts excepted, so the list opens with one row labelled Alpha.
        app.exceptionRepository.add(listOf(AppItemSource("app.a")))
        val activity = startApp()
        activity.open(R.id.exceptionsRow, R.id.exceptionsFragment)
        val row = RowExceptionBinding(activity.rows(R.id.recyclerView, 1)[0])
        assertEquals("Alpha", row.name.text)
        // Removing it must empty the list, and rows with count 0 waits for that.
        row.removeButton.performClick()
        activity.rows(R.id.recyclerView, 0)

        tap(activity, R.id.addButton)
        waitUntil { activity.getNavController().currentDestination?.id == R.id.chooseAppFragment }
        waitUntil { activity.findViewById<View>(R.id.rvChooseApps)?.isShown == true }
        val rv = activity.findViewById<RecyclerView>(R.id.rvChooseApps)!!
        // Every chooser row is read, whatever their number, so Beta can be found by its label.
        val choices = activity.rows(R.id.rvChooseApps, rv.adapter!!.itemCount).map { RowChooseAppBinding(it) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView)!!.visibility)
        val beta = choices.single { it.label.text == "Beta" }
        // Selecting Beta and tapping done returns to exceptions through the chooser listener's
        // navigateUp.
        beta.container.performClick()
        tap(activity, R.id.menuDone)
        waitUntil { activity.getNavController().currentDestination?.id == R.id.exceptionsFragment }
        assertEquals("Beta", RowExceptionBinding(activity.rows(R.id.recyclerView, 1)[0]).name.text)
        // Only app.b remains, so the earlier removal of app.a was stored.
        assertEquals(listOf(AppItemSource("app.b")), app.exceptionRepository.getSources())
    }

    @Test
    fun settingsShowAndStoreTheThemeAndSwitches() {
        // The notification value is stored false before start and must show as an unchecked
        // switch.
        store(booleanPreferencesKey("notification"), false)
        val activity = startApp()
        tap(activity, R.id.settingsFragment)
        // The dark theme option starts checked.
        waitUntil { activity.findViewById<CompoundButton>(R.id.themeDark)?.isChecked == true }
        assertFalse(activity.findViewById<CompoundButton>(R.id.notificationSwitch)!!.isChecked)
        // One tap on auto close leads to false being stored.
        tap(activity, R.id.autoCloseSwitch)
        waitUntil { stored(booleanPreferencesKey("auto_close")) == false }
        tap(activity, R.id.themeSystem)
        // Choosing the system theme both stores FOLLOW_SYSTEM and applies it at once through
        // AppCompatDelegate.
        waitUntil { stored(intPreferencesKey("theme_value")) == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM }
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun donateListsProductsWithBadgesAndBuysOnlyUnpaidOnes() {
        // Products "2" and "3" get statuses 1 and 2; the other three keep their listed status.
        app.billingConnection.setStatus("2", 1)
        app.billingConnection.setStatus("3", 2)
        val activity = startApp()
        activity.open(R.id.donateRow, R.id.donateFragment)
        val rows = activity.rows(com.mobile.common.R.id.rvDonates, 5).map { RowDonateBinding(it) }
        // The badge shows on exactly the two products that were given a status.
        assertEquals(listOf(false, true, true, false, false), rows.map { it.status.visibility == View.VISIBLE })
        // Buying an unpaid product shows no toast, while buying product "2" shows
        // donate_unavailable.
        rows[0].buy.performClick()
        assertNull(ShadowToast.getLatestToast())
        rows[1].buy.performClick()
        assertEquals(activity.getString(R.string.donate_unavailable), ShadowToast.getTextOfLatestToast())
    }
}
