/*
 * Reads the stored theme and switch values into the views, then attaches listeners that store each
 * change. A theme change is applied at once through AppCompatDelegate.
 */
package com.mobile.oneui.presentation.feature.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.viewModels
import com.grice.ramcleaner.R
import com.mobile.oneui.databinding.SettingsFragmentBinding
import com.mobile.oneui.presentation.base.BaseFragment
import kotlinx.coroutines.launch

/** The theme, the auto-close and notification switches, and the ways to Exceptions and Donate. */
class SettingsFragment : BaseFragment<SettingsFragmentBinding>(SettingsFragmentBinding::inflate) {
    private val viewModel: SettingsViewModel by viewModels()

    /**
     * The listener does the reverse lookup, from button id back to mode, in this same map.
     */
    private val themeButtons = mapOf(
        AppCompatDelegate.MODE_NIGHT_NO to R.id.themeLight,
        AppCompatDelegate.MODE_NIGHT_YES to R.id.themeDark,
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM to R.id.themeSystem,
    )

    override fun initState() {
        launchInLifecycle {
            // A stored mode missing from the map checks the dark button.
            binding.themeGroup.check(themeButtons[viewModel.theme.get()] ?: R.id.themeDark)
            binding.autoCloseSwitch.isChecked = viewModel.autoClose.get()
            binding.notificationSwitch.isChecked = viewModel.notification.get()
            // Listeners are attached only after the initial values are set, so filling the views
            // does not write those values back.
            setupSwitches()
        }
    }

    private fun setupSwitches() = with(binding) {
        themeGroup.setOnCheckedChangeListener { _, id ->
            val mode = themeButtons.entries.first { it.value == id }.key
            viewModel.setTheme(mode)
            AppCompatDelegate.setDefaultNightMode(mode)
        }
        // Writes run on the view model's scope, so they finish even if the view is destroyed
        // first.
        autoCloseSwitch.setOnCheckedChangeListener { _, on -> viewModel.scope.launch { viewModel.autoClose.set(on) } }
        notificationSwitch.setOnCheckedChangeListener { _, on -> viewModel.scope.launch { viewModel.notification.set(on) } }
    }

    override fun setupListeners() {
        binding.exceptionsRow.setOnClickListener { navigate(R.id.exceptionsFragment) }
        binding.donateRow.setOnClickListener { navigate(R.id.donateFragment) }
    }
}
