/*
 * Gives the activity's fragments their listeners. setUp first walks the fragment tree that already
 * exists, then registers lifecycle callbacks so that fragments attached later, nested ones
 * included, get the same treatment. setListener chooses by fragment type: the welcome screen sets
 * the night mode it is given, the app chooser navigates up, and the dashboard shows the review
 * prompt after a clean and asks for notification permission once it is ready. Each call to setUp
 * registers one more callback.
 */
package startup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.findNavController
import com.mobile.oneui.presentation.OneUIActivity
import com.mobile.oneui.presentation.feature.dashboard.DashboardFragment
import com.mobile.oneui.presentation.feature.exception.ChooseAppFragment
import com.mobile.oneui.presentation.feature.welcome.WelcomeFragment
import listener.DashboardListener

/** Hands each screen of [OneUIActivity] its listener: those already there, then each as it attaches. */
object ActivityStartup {
    fun setUp(activity: OneUIActivity) {
        // Recurses into each child fragment manager, so nested fragments that are present now are
        // reached too.
        fun visit(fm: FragmentManager): Unit = fm.fragments.forEach { setListener(activity, it); visit(it.childFragmentManager) }
        visit(activity.supportFragmentManager)
        // The true argument extends the callback to fragments in child managers as well.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) = setListener(activity, f)
        }, true)
    }

    private fun setListener(activity: OneUIActivity, f: Fragment) {
        // Fragments of any other type are left untouched.
        when (f) {
            is WelcomeFragment -> f.listener = listener.OnboardingListener { AppCompatDelegate.setDefaultNightMode(it) }
            is ChooseAppFragment -> f.listener = callback.ChooseAppListener { f.findNavController().navigateUp() }
            is DashboardFragment -> f.listener = object : DashboardListener {
                override fun onCleanFinished() = activity.showReviewPrompt()

                override fun onScreenReady() {
                    val permission = Manifest.permission.POST_NOTIFICATIONS
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older
                    // systems nothing is requested.
                    if (Build.VERSION.SDK_INT >= 33 &&
                        activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(activity, arrayOf(permission), 1)
                    }
                }
            }
        }
    }
}
