/*
 * Shows a list of app entries with each app's name and icon, where each row can remove its entry
 * and a button navigates to a screen for adding one. The view model's items flow feeds the list
 * adapter on every emission. A second collector reads a stored timestamp and only collects the
 * view model's result flow if more than ten minutes have passed. Each non-null result from that
 * flow is handled and then cleared.
 */
package com.mobile.oneui.presentation.feature.exception

import androidx.fragment.app.viewModels
import com.grice.ramcleaner.R
import com.mobile.oneui.databinding.FragmentExceptionsBinding
import com.mobile.oneui.databinding.RowExceptionBinding
import model.AppItemSource
import com.mobile.oneui.presentation.base.BaseFragment
import adapters.ViewBindingListAdapter
import extension.getAppIcon
import extension.getAppName
import util.TimeUtil
import kotlinx.coroutines.flow.collectLatest

class ExceptionsFragment : BaseFragment<FragmentExceptionsBinding>(FragmentExceptionsBinding::inflate) {
    private var filter: String = ""

    /**
     * Created lazily on first use, which is when setupViews attaches it; its bind lambda calls
     * requireContext, so rows must only be bound while the fragment is attached.
     */
    private val adapter by lazy {
        ViewBindingListAdapter(
            bindingInflaters = listOf(RowExceptionBinding::inflate),
            areItemsTheSame = { old: AppItemSource, new: AppItemSource -> old == new },
            bind = { viewBinding, item, _ ->
                viewBinding as RowExceptionBinding
                viewBinding.name.text = requireContext().getAppName(item.packageName)
                viewBinding.icon.setImageDrawable(requireContext().getAppIcon(item.packageName))

                viewBinding.removeButton.setOnClickListener { viewModel.removeItem(item) }
            },
            areContentsTheSame = { old, new -> old == new }
        )
    }

    val viewModel by viewModels<ExceptionsViewModel>()

    override fun setupListeners() {
        binding.addButton.setOnClickListener { navigate(R.id.chooseAppFragment) }
    }

    override fun setupViews() {
        setupToolbar(binding.appBarLayout.toolbar)
        binding.recyclerView.adapter = adapter
    }

    override fun observeState() {
        super.observeState()

        collectInLifecycle {
            viewModel.items.collectLatest {
                adapter.submitList(it)
            }
        }

        collectInLifecycle {
            // The check is made once per collector start, not re-evaluated later: if the stored
            // time was five minutes ago, the difference is under ten minutes and the result flow
            // is not collected at all.
            val current = System.currentTimeMillis()
            val time = viewModel.preferenceItem.get()

            // Only query for a new result once the stored timestamp is old enough
            if (current - time > 10 * TimeUtil.minuteMillis()) {
                viewModel.resultFlow(requireActivity()).collectLatest { result ->
                    if (result != null) {
                        viewModel.handleResult(requireActivity(), result)
                        viewModel.clearResult()
                    }
                }
            }
        }
    }
}
