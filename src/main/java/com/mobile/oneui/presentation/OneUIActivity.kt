package com.mobile.oneui.presentation

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.grice.ramcleaner.R
import com.mobile.oneui.databinding.ActivityOneUiBinding
import com.mobile.oneui.presentation.base.BaseActivity
import kotlinx.coroutines.launch
import review.ReviewDialogFragment
import startup.ActivityStartup

/**
 * The activity where the whole application is running inside.
 * This activity represents the container for the whole application.
 */
class OneUIActivity : BaseActivity<ActivityOneUiBinding>(ActivityOneUiBinding::inflate) {

    private val topLevelDestinations = setOf(
        R.id.dashboardFragment,
        R.id.settingsFragment
    )

    private val viewModel: OneUIViewModel by viewModels()

    override fun onBackPressed() {
        // Back on the dashboard closes the activity instead of popping the back stack.
        if (getNavController().currentDestination?.id == R.id.dashboardFragment) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Setup the main activity with the Navigation Controller
     *
     * @param savedInstanceState - bundle instance for rotations
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStartup.setUp(this)
        binding.navView.setupWithNavController(getNavController())
        getNavController().addOnDestinationChangedListener { _, destination, _ ->
            // Hide the navigation bar for un-matched destinations
            val shouldHideBottomBar = destination.id !in topLevelDestinations
            val navView: View = binding.navView
            navView.visibility = when {
                shouldHideBottomBar -> {
                    View.GONE
                }
                // A single top-level destination hides the bar even on that screen, since a bar
                // with one item has nothing to switch between.
                topLevelDestinations.size > 1 -> {
                    View.VISIBLE
                }
                else -> {
                    View.GONE
                }
            }
        }

        viewModel.loadProducts()
    }

    /**
     * Get the current navigation controller
     */
    fun getNavController(): NavController {
        return findNavController(R.id.nav_host_fragment)
    }

    /**
     * Shows the review prompt once the counter reaches 5, otherwise advances the counter
     */
    fun showReviewPrompt() {
        lifecycleScope.launch {
            val reviewCount = viewModel.getReviewCount().get()

            // Only 5 shows the prompt, and writing -1 afterwards stops the counter for good, since
            // -1 falls outside 1..4. Any value other than 1 to 5, including 0, is left as it is,
            // so a counter still at 0 never moves. Starting from 1, the fifth call shows the
            // dialog.
            if (reviewCount == 5) {
                ReviewDialogFragment.newInstance().show(supportFragmentManager, "ReviewDialogFragment")
                viewModel.getReviewCount().set(-1)
            } else if (reviewCount in 1..4) {
                viewModel.getReviewCount().set(reviewCount + 1)
            }
        }
    }
}
