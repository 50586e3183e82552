/*
 * Base for activities: in onCreate it builds the view binding from the supplied inflate function
 * and sets its root as the content view. It also makes the application's factory the default for
 * view models.
 */
package com.mobile.oneui.presentation.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.mobile.oneui.OneUIApplication
import kotlinx.coroutines.launch

abstract class BaseActivity<VB : ViewBinding>(
    private val inflate: (LayoutInflater) -> VB
) : AppCompatActivity() {

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: VB
        private set

    /**
     * Lets viewModels() build this activity's view models through OneUIApplication's factory.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (application as OneUIApplication).viewModelFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflate(layoutInflater)
        setContentView(binding.root)
    }

    /** Runs the block once on the activity's lifecycle scope (main thread). */
    fun launchCollect(block: suspend () -> Unit) {
        lifecycleScope.launch { block() }
    }
}
