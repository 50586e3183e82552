/*
 * Shows a list of installed apps as checkable rows and saves the chosen package names through the
 * view model. Each list emitted by viewModel.apps replaces the adapter contents and swaps the
 * loading view for the list. Tapping a row flips that item's isSelected flag in place and records
 * its position, which controls whether the done button is visible. Pressing done saves the checked
 * packages, and a later doneEvents emission is forwarded to listener.
 */
package com.mobile.oneui.presentation.feature.exception

import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.viewbinding.ViewBinding
import callback.ChooseAppListener
import com.mobile.oneui.databinding.FragmentChooseAppBinding
import com.mobile.oneui.databinding.RowChooseAppBinding
import com.mobile.oneui.presentation.base.BaseFragment
import kotlinx.coroutines.flow.collectLatest
import model.AppItem
import model.AppItemSource
import adapters.ViewBindingListAdapter
import extension.getAppIcon
import extension.getAppName

class ChooseAppFragment : BaseFragment<FragmentChooseAppBinding>(FragmentChooseAppBinding::inflate) {

    /**
     * Must be assigned before doneEvents emits, because reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: ChooseAppListener

    /**
     * Only whether this set is empty is read, to show or hide the done button.
     */
    val selectedPositions = mutableSetOf<Int>()

    val viewModel by viewModels<ChooseAppViewModel>()

    /**
     * Created once on first use, so setupViews and the row click handlers work on the same
     * adapter.
     */
    private val adapter by lazy {
        ViewBindingListAdapter(
            listOf(RowChooseAppBinding::inflate),
            ItemIdComparator,
            ItemBinder(),
            ItemContentComparator,
        )
    }

    override fun observeState() {
        collectInLifecycle {
            viewModel.apps.collectLatest { apps ->
                adapter.submitList(apps)
                binding.loadingView.isGone = true
                binding.rvChooseApps.isVisible = true
            }
        }
        collectInLifecycle {
            // Each emission is forwarded to listener.
            viewModel.doneEvents.collectLatest {
                listener.onChooseComplete()
            }
        }
    }

    override fun setupListeners(): Unit = with(binding) {
        appBarLayout.menuDone.setOnClickListener(::onDoneClick)
    }

    override fun setupViews() {
        setupToolbar(binding.appBarLayout.toolbar)
        binding.rvChooseApps.adapter = adapter
    }

    // Saves the package names of all checked apps.
    private fun onDoneClick(view: View) {
        val selectedItems = adapter.currentList.filter { it.isSelected }
            .map { it.packageName }
            .map(::AppItemSource)
        viewModel.save(selectedItems)
    }

    private object ItemIdComparator : Function2<AppItem, AppItem, Boolean> {
        /**
         * Rows with the same package name count as the same item, so diffing updates them instead
         * of replacing them.
         */
        override fun invoke(oi: AppItem, ni: AppItem): Boolean = oi.packageName == ni.packageName
    }

    private object ItemContentComparator : Function2<AppItem, AppItem, Boolean> {
        override fun invoke(oi: AppItem, ni: AppItem): Boolean =
            oi.packageName == ni.packageName &&
                oi.isSelected == ni.isSelected
    }

    private inner class ItemBinder : Function3<ViewBinding, AppItem, Int, Unit> {
        override fun invoke(vb: ViewBinding, item: AppItem, position: Int) {
            val binding = vb as RowChooseAppBinding
            binding.icon.setImageDrawable(requireContext().getAppIcon(item.packageName))
            binding.label.text = requireContext().getAppName(item.packageName)
            binding.checkbox.isChecked = item.isSelected
            // The click handler keeps the item and position it was bound with.
            binding.container.setOnClickListener { onItemClick(item, position) }
        }

        private fun onItemClick(item: AppItem, position: Int) {
            val newIsChecked = !item.isSelected
            // The flag changes on the object the adapter already holds and no new list is
            // submitted, so notifyItemChanged below is what redraws the row.
            item.isSelected = newIsChecked
            when (newIsChecked) {
                true -> {
                    selectedPositions += position
                }
                false -> {
                    selectedPositions -= position
                }
            }
            adapter.notifyItemChanged(position)

            // Example: checking position 3 makes the set {3} and shows done, and unchecking it
            // empties the set and hides done again.
            binding.appBarLayout.menuDone.isVisible = selectedPositions.isNotEmpty()
        }
    }
}
