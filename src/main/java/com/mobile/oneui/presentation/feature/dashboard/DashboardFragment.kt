/*
 * Runs the RAM-cleaning dashboard: it shows memory figures, lets the user pick apps from a list,
 * runs the clean with a progress view, and then reports the result or shows an ad.
 * DashboardViewModel exposes flows and LiveData, and observeState collects them into views and two
 * adapters. Each appItems emission feeds the selectable list and the list of selected package
 * names to clean. Each cleanProgress tick removes the head row of that second list. The host must
 * assign listener before the view is created, because observeState calls it.
 */
package com.mobile.oneui.presentation.feature.dashboard

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.grice.ramcleaner.R
import com.mobile.oneui.databinding.DashboardFragmentBinding
import com.mobile.oneui.databinding.RowAppCacheBinding
import com.mobile.oneui.databinding.RowAppCleaningBinding
import com.mobile.oneui.presentation.OneUIViewModel
import com.mobile.oneui.presentation.base.BaseFragment
import model.AppItem
import model.CleanState
import listener.DashboardListener
import adapters.ViewBindingListAdapter
import adapter.CleanAdapter
import util.UsageAccessChecker
import extension.getAppIcon
import extension.getAppName
import extension.setContentAlpha
import extension.showToast
import extension.showToastLong
import util.NotificationHelper
import formatter.formatMemorySize
import dialog.NativeAdDialog
import widget.ProgressAnimation

class DashboardFragment :
    BaseFragment<DashboardFragmentBinding>(DashboardFragmentBinding::inflate) {

    /**
     * Set by the host; observeState calls onScreenReady at its end and onCleanFinished after some
     * cleans, so an unset value throws UninitializedPropertyAccessException there.
     */
    lateinit var listener: DashboardListener
    val viewModel: DashboardViewModel by viewModels()
    private val oneUiViewModel: OneUIViewModel by activityViewModels()
    private lateinit var activityManager: ActivityManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityManager =
            requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    /**
     * The two comparison lambdas check packageName alone, and packageName together with
     * isSelected; size is in neither.
     */
    val appCacheAdapter: ViewBindingListAdapter<AppItem> by lazy {
        ViewBindingListAdapter(
            listOf(RowAppCacheBinding::inflate),
            { old, new -> old.packageName == new.packageName },
            { binding, item, position ->
                binding as RowAppCacheBinding
                binding.appIcon.setImageDrawable(
                    requireContext().getAppIcon(item.packageName)
                )
                binding.appName.text = requireContext().getAppName(item.packageName)
                // A size of 0L shows the analyzing placeholder, while any other value, such as
                // 2048, goes through formatMemorySize.
                binding.appSize.text =
                    if (item.size == 0L) getString(R.string.analyzing) else requireContext().formatMemorySize(
                        item.size
                    )
                binding.checkBox.isChecked = item.isSelected
                // Only the last row hides its divider: with 5 items, only position 4 gets GONE.
                binding.divider.visibility =
                    if (position == appCacheAdapter.currentList.size - 1) View.GONE else View.VISIBLE

                // The item and its bind-time position go to the view model, and the updated
                // selection returns through appItems.
                binding.clickArea.setOnClickListener {
                    toggleItem(item, position)
                }
            },
            { old, new ->
                old.packageName == new.packageName && old.isSelected == new.isSelected
            }
        )
    }

    private fun toggleItem(item: AppItem, position: Int) {
        viewModel.toggleItem(item, position)
    }

    /**
     * Holds package names, not AppItem, and is filled only from the selected apps in observeState.
     */
    val cleaningAdapter: CleanAdapter by lazy {
        CleanAdapter(
            listOf(RowAppCleaningBinding::inflate),
            { 0 },
            { binding, packageName, position ->
                binding as RowAppCleaningBinding
                binding.appIcon.setImageDrawable(
                    requireContext().getAppIcon(packageName)
                )
                binding.appName.text = requireContext().getAppName(packageName)
                binding.divider.visibility =
                    if (position == cleaningAdapter.itemCount - 1) View.GONE else View.VISIBLE
            }
        )
    }

    override fun initState() {

    }

    override fun observeState() {
        collectInLifecycle {
            // One emission refreshes both adapters. The clean button is enabled only when at least
            // one app is selected. The list is hidden only when usage access is granted and the
            // list is empty.
            viewModel.appItems.collect { items ->
                appCacheAdapter.submitList(items)

                val selectedApps = items.filter { it.isSelected }
                // Update cleaning adapter with selected items
                cleaningAdapter.submitList(selectedApps.map { it.packageName })
                binding.btnClean.isEnabled = selectedApps.isNotEmpty()
                binding.rvUsageRam.visibility =
                    if (UsageAccessChecker.hasUsageAccess(requireContext()) && items.isEmpty()) View.GONE else View.VISIBLE
            }
        }

        collectInLifecycle {
            // Each progress value drops the first row, so the cleaning list shrinks as progress
            // advances; the percent text shows the raw value.
            viewModel.cleanProgress.collect { progress ->
                cleaningAdapter.removeItem(0)
                binding.percentText.text = "$progress%"
            }
        }

        viewModel.appItemsHolder.observe(viewLifecycleOwner) { item ->
            showMemory(item)
        }

        collectInLifecycle {
            // The action_clean argument starts a clean once loading has finished. The arguments
            // are cleared before cleanMemory is called, so a later true emission does not clean
            // again.
            viewModel.loadingState.collect { isFinished ->
                if (isFinished &&
                    arguments?.getBoolean("action_clean") == true
                ) {
                    arguments?.clear()
                    viewModel.cleanMemory(requireContext())
                }
            }
        }

        collectInLifecycle {
            viewModel.dialogState.collect { result ->
                var freedBytes = result.second
                // The threshold is 5 × 1024 × 1024 = 5,242,880 bytes. Freeing 3 MiB counts as zero
                // and gives only the clean_done toast, while freeing 8 MiB shows the summary.
                if (freedBytes <= 5 * 1024 * 1024) {
                    freedBytes = 0L
                }

                if (freedBytes == 0L) {
                    requireContext().showToast(getString(R.string.clean_done))
                    listener.onCleanFinished()
                    return@collect
                }
                // With auto-close on, a summary toast is shown and the screen finishes. Otherwise
                // a loaded interstitial is shown and then reset. If no interstitial is loaded, a
                // non-cancelable native ad dialog is used, and onCleanFinished is not called in
                // that path.
                if (viewModel.autoCloseSetting.get()) {
                    requireContext().showToastLong(
                        getString(
                            R.string.clean_ram_done_sum,
                            result.first,
                            requireContext().formatMemorySize(
                                freedBytes
                            )
                        )
                    )
                    listener.onCleanFinished()
                } else {
                    val interstitialAd = viewModel.interstitialAd
                    if (interstitialAd != null) {
                        requireContext().showToastLong(
                            getString(
                                R.string.clean_ram_done_sum,
                                result.first,
                                requireContext().formatMemorySize(
                                    freedBytes
                                )
                            )
                        )
                        viewModel.showInterstitialAd(requireActivity(), interstitialAd)
                        viewModel.resetInterstitialAd()
                    } else {
                        NativeAdDialog(
                            nativeAd = viewModel.nativeAd,
                            title = getString(R.string.success),
                            message = getString(
                                R.string.clean_ram_done_sum,
                                result.first,
                                requireContext().formatMemorySize(freedBytes)
                            ),
                            negativeText = null,
                            positiveText = getString(R.string.close),
                            onResult = {}
                        ).apply {
                            isCancelable = false
                        }.show(requireActivity().supportFragmentManager, "NativeAdDialog")
                    }
                }
            }
        }

        collectInLifecycle {
            // At most one of the three layouts is visible for a given state; any other state hides
            // all three.
            viewModel.cleanState.collect { state ->
                binding.loadingLayout.visibility =
                    if (state == CleanState.LOADING) View.VISIBLE else View.GONE
                binding.contentLayout.visibility =
                    if (state == CleanState.READY) View.VISIBLE else View.GONE
                binding.cleanLayout.visibility =
                    if (state == CleanState.CLEANING) View.VISIBLE else View.GONE

                if (state == CleanState.CLEANING) {
                    // The bar animates over delayMs, the same duration that showMemory uses for
                    // the seekbar.
                    binding.cleanProgressbar.apply {
                        setAnimationDuration(viewModel.delayMs)
                        start()
                    }
                }
            }
        }

        launchInLifecycle {
            // Both calls run in this order inside one coroutine: the clean state is finished
            // first, then the app list is loaded.
            viewModel.finishCleanState(requireContext())
            viewModel.loadAppList(requireContext())
        }

        collectInLifecycle {
            // Only a non-null ad is rendered into the container.
            viewModel.getNativeAdFlow(requireActivity()).collect { nativeAd ->
                if (nativeAd != null) {
                    viewModel.showNativeAd(
                        requireActivity(),
                        nativeAd,
                        binding.nativeAdContainer
                    )
                }
            }
        }

        viewModel.loadInterstitialAd(requireActivity())

        collectInLifecycle {
            // A premium value hides the ad container; a non-premium value leaves it as it is.
            viewModel.premiumSetting.flow.collect { isPremium ->
                if (isPremium) {
                    binding.nativeAdContainer.visibility = View.GONE
                }
            }
        }

        // The notification is shown after the delay, and only while the notification setting is
        // on.
        launchAfterDelay {
            if (viewModel.notificationSetting.get()) {
                NotificationHelper.showNotification(requireContext())
            }
        }

        listener.onScreenReady()
    }

    private fun showMemory(item: Triple<Long, Long, Long>) {
        // The triple is read in order as available, free and totalCanClear, each in bytes.
        val (available, free, totalCanClear) = item
        binding.apply {
            ramFreeText.text = requireContext().formatMemorySize(
                free
            )
            // Used memory is available minus free. For example, available 4 GB and free 1 GB gives
            // 3 GB used.
            ramUsedText.text = getString(
                R.string._used,
                (requireContext().formatMemorySize(
                    available - free
                ) + "/ " +
                        requireContext().formatMemorySize(
                            totalCanClear
                        ))
            )
            // Reserved memory is totalCanClear minus available; with 6 GB and 4 GB that shows 2
            // GB.
            ramReservedText.text = getString(
                R.string.reserved_,
                (requireContext().formatMemorySize(
                    totalCanClear - available
                ))
            )
            val usedMem = (available - free)
            // Integer division truncates: 3 GB used out of 4 GB gives 75, and free gives 25.
            val usedPercentage = (usedMem * 100 / available).toInt()
            val freePercentage = (free * 100 / available).toInt()
            launchInLifecycle {
                // The stored value only ever goes down, so it keeps the lowest free percentage
                // seen. A stored 40 with a new 25 becomes 25, while a new 50 leaves it at 40.
                if (oneUiViewModel.ramAvailable.get()
                        .toInt() > freePercentage
                ) {
                    oneUiViewModel.ramAvailable.set(freePercentage)
                }
            }
            ramSeekbar.run {
                val progressAnim =
                    ProgressAnimation(ramSeekbar, 0F, usedPercentage)
                progressAnim.duration = viewModel.delayMs
                startAnimation(progressAnim)
            }
        }
    }

    override fun setupListeners() {
        binding.dataUsageLayout.setOnClickListener {
            // Sends the user to grant usage access, which setupViews checks to dim the content and
            // show this banner.
            UsageAccessChecker.requestUsageAccess(requireContext())
        }

        binding.btnClean.setOnClickListener {
            // Starts a manual clean of the current selection, the same call the action_clean
            // argument triggers.
            viewModel.cleanMemory(requireContext())
        }
    }

    override fun setupViews() {
        setupExpandableAppBar(binding.appBarExpand)
        val hasUsageAccess = UsageAccessChecker.hasUsageAccess(requireContext())
        // Without usage access, the content is shown at half opacity and the access banner is
        // visible.
        binding.mainContainer.setContentAlpha(if (hasUsageAccess) 1f else 0.5f)

        binding.rvUsageRam.adapter = appCacheAdapter
        binding.dataUsageLayout.visibility = if (hasUsageAccess) View.GONE else View.VISIBLE
        binding.rvCleaning.run {
            // With animation disabled, the head-row removal on each progress tick applies at once.
            itemAnimator = null
            adapter = cleaningAdapter
        }
    }

    override fun onDestroyView() {
        // The native ad is destroyed before the view is torn down, since its container belongs to
        // this view.
        viewModel.nativeAd?.destroy()
        super.onDestroyView()
    }
}
