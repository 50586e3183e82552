/*
 * Base for screens. It inflates the binding in onCreateView, runs four overridable setup hooks in
 * onViewCreated, and drops the binding in onDestroyView, so the view can be freed while the
 * fragment is kept. It also supplies the application's view-model factory, coroutine helpers tied
 * to the view's lifecycle, and navigation helpers.
 */
package com.mobile.oneui.presentation.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.AppBarLayout
import com.mobile.oneui.OneUIApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Inflates the screen's view binding and runs the hooks in order: setupViews, setupListeners,
 * initState, observeState.
 */
abstract class BaseFragment<VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : Fragment() {

    private var _binding: VB? = null
    /**
     * Valid only from onCreateView until onDestroyView; reading it outside that window throws
     * NullPointerException.
     */
    val binding: VB get() = _binding!!

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (requireActivity().application as OneUIApplication).viewModelFactory

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot stays false because the fragment manager adds the returned view to the
        // container itself.
        _binding = inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupListeners()
        initState()
        observeState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    open fun setupViews() {}

    open fun setupListeners() {}

    open fun initState() {}

    open fun observeState() {}

    /** Runs the block while the view is at least STARTED, again after each restart. */
    fun collectInLifecycle(block: suspend CoroutineScope.() -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the block when the view drops below STARTED and starts it
            // anew on the next start, so a collector in it stops while the screen is in the
            // background.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED, block)
        }
    }

    /** Runs the block once, cancelled with the view. */
    fun launchInLifecycle(block: suspend CoroutineScope.() -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch(block = block)
    }

    fun launchAfterDelay(delayMillis: Long = 1000L, block: suspend CoroutineScope.() -> Unit) {
        launchInLifecycle {
            // If the view is destroyed during the delay, the coroutine is cancelled and the block
            // does not start.
            delay(delayMillis)
            block()
        }
    }

    fun setupToolbar(toolbar: Toolbar) {
        toolbar.setupWithNavController(findNavController())
    }

    fun setupExpandableAppBar(appBar: AppBarLayout) {
        appBar.setExpanded(true, false)
    }

    /** Navigates by action or destination id, unless [destId] is already the current screen. */
    fun navigate(resId: Int, args: Bundle? = null, destId: Int? = null) {
        val navController = findNavController()
        // Example: navigate(action, destId = R.id.home) while home is showing returns early, so
        // the same screen is not pushed twice.
        if (destId != null && navController.currentDestination?.id == destId) return
        navController.navigate(resId, args)
    }
}
