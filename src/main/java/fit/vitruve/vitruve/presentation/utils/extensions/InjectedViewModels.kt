package fit.vitruve.vitruve.presentation.utils.extensions

import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

/**
 * The activity's view model, built through the dependency container unless a factory is given.
 */
inline fun <reified VM : ViewModel> ComponentActivity.injectedViewModels(
    noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
): Lazy<VM> = viewModels(factoryProducer = factoryProducer ?: { ViewModelFactory { getInjected<VM>() } })

/**
 * The fragment's view model, built through the dependency container unless a factory is given.
 */
inline fun <reified VM : ViewModel> Fragment.injectedViewModels(
    noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
): Lazy<VM> = viewModels(factoryProducer = factoryProducer ?: { ViewModelFactory { getInjected<VM>() } })
