/*
 * On each start, waits for the welcome view model's theme, hands it to the onboarding listener,
 * then navigates into the app.
 */
package com.mobile.oneui.presentation.feature.welcome

import androidx.fragment.app.viewModels
import com.grice.ramcleaner.R
import com.mobile.oneui.databinding.WelcomeFragmentBinding
import com.mobile.oneui.presentation.base.BaseFragment
import kotlinx.coroutines.flow.collectLatest
import listener.OnboardingListener

class WelcomeFragment : BaseFragment<WelcomeFragmentBinding>(WelcomeFragmentBinding::inflate) {

    private val viewModel: WelcomeViewModel by viewModels()

    /**
     * This must be assigned before onStart runs, because reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: OnboardingListener

    override fun onStart() {
        super.onStart()
        launchInLifecycle {
            viewModel.theme.collectLatest {
                listener.onThemeChanged(it)
                // The listener call comes first, so the theme is applied before leaving this
                // screen.
                navigate(R.id.action_to_app, null, R.id.dashboardFragment)
            }
        }
    }
}
