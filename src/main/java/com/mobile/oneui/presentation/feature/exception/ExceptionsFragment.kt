package com.mobile.oneui.presentation.feature.exception

import androidx.fragment.app.viewModels
import com.grice.ramcleaner.R
import com.mobile.oneui.databinding.FragmentExceptionsBinding
import com.mobile.oneui.databinding.RowExceptionBinding
import com.mobile.oneui.data.model.AppItemSource
import com.mobile.oneui.presentation.base.BaseFragment
import com.mobile.oneui.presentation.common.ItemAdapter
import com.mobile.oneui.util.AppInfoHelper
import com.mobile.oneui.util.TimeUtil
import kotlinx.coroutines.flow.collectLatest

/**
 * Shows the view model's items, each with a remove button, and opens the app chooser from the add
 * button.
 */
class ExceptionsFragment : BaseFragment<FragmentExceptionsBinding>(FragmentExceptionsBinding::inflate) {
    private var filter: String = ""

    private val adapter by lazy {
        ItemAdapter(
            inflateAndBindView = listOf(RowExceptionBinding::inflate),
            bindDiffId = { old: AppItemSource, new: AppItemSource -> old == new },
            bindView = { viewBinding, item, _ ->
                viewBinding as RowExceptionBinding
                viewBinding.name.text = AppInfoHelper.getAppLabel(requireContext(), item.packageName)
                viewBinding.icon.setImageDrawable(AppInfoHelper.getAppIcon(requireContext(), item.packageName))

                viewBinding.removeButton.setOnClickListener { viewModel.removeItem(item) }
            },
            bindDiffContent = { old, new -> old == new }
        )
    }

    val viewModel by viewModels<ExceptionsViewModel>()

    override fun bindListeners() {
        binding.addButton.setOnClickListener { navigate(R.id.chooseAppFragment) }
    }

    override fun setupViews() {
        setupToolbar(binding.appBarLayout.toolbar)
        binding.recyclerView.adapter = adapter
    }

    override fun observeState() {
        super.observeState()

        collect {
            viewModel.items.collectLatest {
                adapter.submitList(it)
            }
        }

        // The age check runs once when this block starts; if the timestamp is too recent, results
        // are not collected at all in this block.
        collect {
            val current = System.currentTimeMillis()
            val time = viewModel.preferenceItem.read()

            // Only query for a new result once the stored timestamp is old enough
            if (current - time > 10 * TimeUtil.millisPerUnit()) {
                viewModel.resultFlow(requireActivity()).collectLatest { result ->
                    if (result != null) {
                        // Null results are skipped, and each handled result is cleared straight
                        // after.
                        viewModel.handleResult(requireActivity(), result)
                        viewModel.clearResult()
                    }
                }
            }
        }
    }

    companion object
}
