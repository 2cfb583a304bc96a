/*
 * Supplies a ViewModelProvider.Factory by wrapping ExercisesListViewModelCreator in
 * ViewModelFactory, so the creator function is what produces the view model.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import androidx.lifecycle.ViewModelProvider

import fit.vitruve.vitruve.presentation.utils.ViewModelFactory

internal object ExercisesListViewModelFactoryProvider : () -> ViewModelProvider.Factory {

    override operator fun invoke(): ViewModelProvider.Factory = ViewModelFactory(
        ExercisesListViewModelCreator
    )
}
