/*
 * Builds the exercises list view model as a no-argument function object, obtaining an
 * ExercisesListViewModel instance through getInjected on its class.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import androidx.lifecycle.ViewModel

import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListViewModel

internal object ExercisesListViewModelCreator : () -> ViewModel {

    override operator fun invoke(): ViewModel =
        ExercisesListViewModel::class.getInjected()
}
