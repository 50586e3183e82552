/*
 * Runs the cleaning screen: it cancels one notification, lists the selected cached-process
 * packages, and reacts to three view-model flows. A state flow starts the progress bar, an event
 * flow removes rows and updates the percent, and a progress flow ends the screen. All collectors
 * and the observer are registered in onCreate before the ad load and the app scan begin. The final
 * result either closes the task with a toast or shows a dialog that cannot be cancelled.
 */
package com.mobile.oneui.presentation.feature.notification

import adapter.CleanAdapter
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.viewbinding.ViewBinding
import com.grice.ramcleaner.R
import com.mobile.oneui.databinding.CleanNowActivityBinding
import com.mobile.oneui.databinding.RowAppCleaningBinding
import com.mobile.oneui.presentation.base.BaseActivity
import dialog.NativeAdDialog
import extension.getAppIcon
import extension.getAppName
import extension.showToastLong
import extension.showToast
import formatter.formatMemorySize
import kotlinx.coroutines.flow.collectLatest
import model.CleanState

class CleanNowActivity : BaseActivity<CleanNowActivityBinding>(CleanNowActivityBinding::inflate) {

    private val viewModel: CleanNowViewModel by viewModels()

    /**
     * The adapter is built lazily because the row binder reads it back through activity.adapter to
     * get the current item count.
     */
    private val adapter: CleanAdapter by lazy {
        CleanAdapter(listOf(RowAppCleaningBinding::inflate),
            { 0 }, // every item uses the single row layout
            CleanItemBinder(this)::bindItem)
    }

    private fun cancelCleanNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(2020)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cancelCleanNotification()

        launchCollect {
            viewModel.state.collectLatest {
                // The progress bar animates only when the state becomes CLEANING, and its duration
                // comes from the view model's delayMillis.
                if (it == CleanState.CLEANING) {
                    binding.progressBar.apply {
                        setAnimationDuration(viewModel.delayMillis)
                        start()
                    }
                }
            }
        }

        // Setting the item animator to null turns off RecyclerView change animations, so removing
        // rows from the top redraws at once.
        binding.recyclerView.itemAnimator = null
        binding.recyclerView.adapter = adapter

        launchCollect {
            viewModel.eventFlow.collectLatest {
                // Each event drops the current first row and shows the event value as a percent,
                // so the list shrinks from the top.
                adapter.removeItem(0)
                binding.tvPercent.text = "$it%"
            }
        }

        launchCollect {
            // Only entries with isSelected set are submitted, and each is reduced to its package
            // name, which is the item the row binder receives.
            viewModel.cachedProcesses.observe(this) { list ->
                val selected = list.filter { it.isSelected }
                adapter.submitList(selected.map { it.packageName })
            }
        }

        launchCollect {
            viewModel.progressFlow.collectLatest {
                // Less than 10 MB counts as nothing cleaned
                val cacheBytes = if (it.second > 1024 * 1024 * 10) it.second else 0L
                if (cacheBytes == 0L) {
                    val msg = getString(R.string.clean_done)
                    showToast(msg)
                    finishAndRemoveTask()
                } else {
                    val autoClose = viewModel.autoClosePref.get()
                    if (autoClose) {
                        showToastLong(getString(R.string.clean_ram_done_sum, it.first, formatMemorySize(cacheBytes)))
                        finishAndRemoveTask()
                    } else {
                        val nativeAdDialog = NativeAdDialog(
                            viewModel.nativeAd,
                            getString(R.string.success),
                            getString(R.string.clean_ram_done_sum, it.first, formatMemorySize(cacheBytes)),
                            null,
                            getString(R.string.close),
                            { finishAndRemoveTask() })
                        nativeAdDialog.isCancelable = false
                        nativeAdDialog.show(supportFragmentManager, "NativeAdDialog")
                        // The screen content is hidden behind the dialog, and the dialog's close
                        // action finishes the task.
                        binding.root.visibility = View.INVISIBLE
                    }
                }
            }
        }

        // These calls come after every collector is registered.
        viewModel.loadNativeAd(this)
        viewModel.scanApps(this)
    }

    private class CleanItemBinder(private val activity: CleanNowActivity) {
        fun bindItem(vb: ViewBinding, item: String, i: Int) {
            val binding = vb as RowAppCleaningBinding
            with(binding) {
                appIcon.setImageDrawable(activity.getAppIcon(item))
                appName.text = activity.getAppName(item)
                // The divider is hidden only on the row whose position is last at the moment it is
                // bound.
                divider.visibility = if (i == activity.adapter.itemCount - 1) View.GONE else View.VISIBLE
            }
        }
    }
}
