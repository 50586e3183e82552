/*
 * Shows donation items in a RecyclerView and starts a purchase when a row's buy button is tapped.
 * observeState collects the view model's item flow and hands each list to the adapter, switching
 * between the list and the donateStatus view when the list is empty. Rows get an icon chosen by
 * item id and a badge chosen by status.
 */
package com.mobile.common.ui.donate

import adapters.ViewBindingListAdapter
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.mobile.common.R
import com.mobile.common.databinding.FragmentDonateBinding
import com.mobile.common.databinding.RowDonateBinding
import com.mobile.oneui.presentation.base.BaseFragment
import kotlinx.coroutines.flow.collectLatest
import model.DonateItem
import util.ToastHelper

class DonateFragment : BaseFragment<FragmentDonateBinding>(
    FragmentDonateBinding::inflate
) {
    private val viewModel: DonateViewModel by viewModels()
    /**
     * Created on first access, which happens in setupViews; there is only one row layout, so bind
     * can safely cast every binding to RowDonateBinding.
     */
    private val adapter by lazy {
        // DiffUtil matches rows by id and treats contents as unchanged unless status differs, so a
        // row whose price or description changes alone is not rebound.
        ViewBindingListAdapter<DonateItem>(
            bindingInflaters = listOf(RowDonateBinding::inflate),
            bind = { binding, item, _ ->
                binding as RowDonateBinding
                binding.title.text = item.description
                binding.price.text = item.price
                binding.icon.setImageResource(
                    when (item.id) {
                        "1" -> R.drawable.ic_donate_1
                        "2" -> R.drawable.ic_donate_2
                        "3" -> R.drawable.ic_donate_3
                        "4" -> R.drawable.ic_donate_4
                        "5" -> R.drawable.ic_donate_5
                        else -> R.drawable.ic_donate_default

                    }
                )
                when (item.status) {
                    // Status 1 shows the purchased badge and 2 the pending badge; any other value,
                    // including the buyable -1, hides the badge.
                    1 -> {
                        binding.status.setImageResource(R.drawable.ic_donate_purchased)
                        binding.status.isVisible = true
                    }

                    2 -> {
                        binding.status.setImageResource(R.drawable.ic_donate_pending)
                        binding.status.isVisible = true
                    }

                    else -> {
                        binding.status.isVisible = false
                    }
                }

                // Only items with status -1 can be bought; the others show a hint instead
                binding.buy.setOnClickListener {
                    // For example, a row with status 2 shows the unavailable toast instead of
                    // starting a second purchase.
                    if (item.status == -1) {
                        // The billing purchase needs an Activity, so the host activity is passed
                        // rather than a plain context.
                        viewModel.purchase(requireActivity(), item.id)
                    } else {
                        ToastHelper.showToast(requireContext(), R.string.donate_unavailable)
                    }
                }

            },
            areItemsTheSame = { old, new -> old.id == new.id },
            areContentsTheSame = { old, new -> old.id == new.id && old.status == new.status }
        )
    }

    override fun setupViews() {
        setupToolbar(binding.toolbar)
        binding.rvDonates.adapter = adapter
    }

    override fun observeState() {
        collectInLifecycle {
            // collectLatest drops work on an older list when a newer one arrives, and exactly one
            // of the list and donateStatus is visible after each emission.
            viewModel.getDonates().collectLatest {
                adapter.submitList(it)
                binding.rvDonates.isVisible = it.isNotEmpty()
                binding.donateStatus.isVisible = it.isEmpty()
            }
        }
    }
}
