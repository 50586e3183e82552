/*
 * Hand-written view bindings. LayoutBinding keeps a layout's root and finds child views by id, and
 * each subclass declares the views its screen touches as properties filled once at construction.
 * Each companion Inflater pairs a layout resource with the subclass constructor, and screens pass
 * its inflate to a base class such as BaseFragment, which gets the typed binding back.
 * LayoutAppBarBinding has no companion because it only wraps an included view found inside another
 * binding.
 */
package com.mobile.oneui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.grice.ramcleaner.R
import widget.CleanProgressBar

// View bindings of the app's layouts, one class a layout, holding the views that the code uses.

abstract class LayoutBinding(private val rootView: View) : ViewBinding {
    override fun getRoot() = rootView

    /**
     * The caller's declared property type fixes V; if the layout's view under that id has another
     * type, the cast fails with ClassCastException as soon as the binding is built.
     */
    protected fun <V : View> view(id: Int): V = rootView.findViewById(id)
}

/** A binding's companion: inflates [layout] and binds its own root, also when it is attached to the parent. */
abstract class Inflater<B>(private val layout: Int, private val bind: (View) -> B) {
    /**
     * parent defaults to null and attach to false, so inflate(inflater) alone gives a root with no
     * parent and no layout parameters taken from one.
     */
    fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false): B =
        bind(inflater.inflate(layout, parent, false).also { if (attach) parent?.addView(it) })
}

class ActivityOneUiBinding(root: View) : LayoutBinding(root) {
    val navView: BottomNavigationView = view(R.id.navView)

    companion object : Inflater<ActivityOneUiBinding>(R.layout.activity_one_ui, ::ActivityOneUiBinding)
}

class WelcomeFragmentBinding(root: View) : LayoutBinding(root) {
    companion object : Inflater<WelcomeFragmentBinding>(R.layout.welcome_fragment, ::WelcomeFragmentBinding)
}

class DashboardFragmentBinding(root: View) : LayoutBinding(root) {
    val appBarExpand: AppBarLayout = view(R.id.appBarExpand)
    val loadingLayout: View = view(R.id.loadingLayout)
    val contentLayout: View = view(R.id.contentLayout)
    val dataUsageLayout: View = view(R.id.dataUsageLayout)
    val mainContainer: View = view(R.id.mainContainer)
    val ramFreeText: TextView = view(R.id.ramFreeText)
    val ramUsedText: TextView = view(R.id.ramUsedText)
    val ramReservedText: TextView = view(R.id.ramReservedText)
    val ramSeekbar: ProgressBar = view(R.id.ramSeekbar)
    val nativeAdContainer: ViewGroup = view(R.id.nativeAdContainer)
    val rvUsageRam: RecyclerView = view(R.id.rvUsageRam)
    val btnClean: Button = view(R.id.btnClean)
    val cleanLayout: View = view(R.id.cleanLayout)
    val cleanProgressbar: CleanProgressBar = view(R.id.cleanProgressbar)
    val percentText: TextView = view(R.id.percentText)
    val rvCleaning: RecyclerView = view(R.id.rvCleaning)

    companion object : Inflater<DashboardFragmentBinding>(R.layout.dashboard_fragment, ::DashboardFragmentBinding)
}

class RowAppCacheBinding(root: View) : LayoutBinding(root) {
    val clickArea: View = view(R.id.clickArea)
    val appIcon: ImageView = view(R.id.appIcon)
    val appName: TextView = view(R.id.appName)
    val appSize: TextView = view(R.id.appSize)
    val checkBox: CheckBox = view(R.id.checkBox)
    val divider: View = view(R.id.divider)

    companion object : Inflater<RowAppCacheBinding>(R.layout.row_app_cache, ::RowAppCacheBinding)
}

class RowAppCleaningBinding(root: View) : LayoutBinding(root) {
    val appIcon: ImageView = view(R.id.appIcon)
    val appName: TextView = view(R.id.appName)
    val divider: View = view(R.id.divider)

    companion object : Inflater<RowAppCleaningBinding>(R.layout.row_app_cleaning, ::RowAppCleaningBinding)
}

class CleanNowActivityBinding(root: View) : LayoutBinding(root) {
    val progressBar: CleanProgressBar = view(R.id.progressBar)
    val tvPercent: TextView = view(R.id.tvPercent)
    val recyclerView: RecyclerView = view(R.id.recyclerView)

    companion object : Inflater<CleanNowActivityBinding>(R.layout.clean_now_activity, ::CleanNowActivityBinding)
}

/** The toolbar included in the exceptions and app-chooser screens. */
class LayoutAppBarBinding(root: View) : LayoutBinding(root) {
    val toolbar: Toolbar = view(R.id.toolbar)
    val menuDone: Button = view(R.id.menuDone)
}

class FragmentExceptionsBinding(root: View) : LayoutBinding(root) {
    /**
     * Wraps the included app bar's root view, so the toolbar and done button are looked up only
     * inside that included layout; the same wrapper serves the choose-app screen.
     */
    val appBarLayout = LayoutAppBarBinding(view(R.id.appBarLayout))
    val recyclerView: RecyclerView = view(R.id.recyclerView)
    val addButton: Button = view(R.id.addButton)

    companion object : Inflater<FragmentExceptionsBinding>(R.layout.fragment_exceptions, ::FragmentExceptionsBinding)
}

class RowExceptionBinding(root: View) : LayoutBinding(root) {
    val icon: ImageView = view(R.id.icon)
    val name: TextView = view(R.id.name)
    val removeButton: Button = view(R.id.removeButton)

    companion object : Inflater<RowExceptionBinding>(R.layout.row_exception, ::RowExceptionBinding)
}

class FragmentChooseAppBinding(root: View) : LayoutBinding(root) {
    val appBarLayout = LayoutAppBarBinding(view(R.id.appBarLayout))
    val loadingView: View = view(R.id.loadingView)
    val rvChooseApps: RecyclerView = view(R.id.rvChooseApps)

    companion object : Inflater<FragmentChooseAppBinding>(R.layout.fragment_choose_app, ::FragmentChooseAppBinding)
}

class RowChooseAppBinding(root: View) : LayoutBinding(root) {
    val container: View = view(R.id.container)
    val icon: ImageView = view(R.id.icon)
    val label: TextView = view(R.id.label)
    val checkbox: CheckBox = view(R.id.checkbox)

    companion object : Inflater<RowChooseAppBinding>(R.layout.row_choose_app, ::RowChooseAppBinding)
}

class SettingsFragmentBinding(root: View) : LayoutBinding(root) {
    val themeGroup: RadioGroup = view(R.id.themeGroup)
    val autoCloseSwitch: SwitchMaterial = view(R.id.autoCloseSwitch)
    val notificationSwitch: SwitchMaterial = view(R.id.notificationSwitch)
    val exceptionsRow: View = view(R.id.exceptionsRow)
    val donateRow: View = view(R.id.donateRow)

    companion object : Inflater<SettingsFragmentBinding>(R.layout.settings_fragment, ::SettingsFragmentBinding)
}
