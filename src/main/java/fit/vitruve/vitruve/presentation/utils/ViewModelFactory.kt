/*
 * Adapts a builder lambda to ViewModelProvider.Factory; create invokes the builder twice, once to
 * check the class and once for the instance it returns.
 */
package fit.vitruve.vitruve.presentation.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

typealias ViewModelBuilder<T> = () -> T

/**
 * Factory for [ViewModel].
 */
open class ViewModelFactory<T : ViewModel>(private val builder: ViewModelBuilder<T>) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A requested supertype of the built class also passes this check.
        if (!modelClass.isAssignableFrom(builder().javaClass)) {
            throw IllegalArgumentException("Unknown ViewModel class: $modelClass")
        }
        return builder() as T
    }

}
