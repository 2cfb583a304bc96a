/*
 * Runs the use case that marks one formula as an exercise's favourite, and publishes the outcome
 * through LiveData as either the returned exercise or a string resource id describing the failure.
 * The screen calls updateFavouriteFormula and observes changeExerciseResult. The work runs in
 * viewModelScope, so it is cancelled when the ViewModel is cleared. The token and user id come
 * from the injected session data at call time. Any failure other than cancellation is recorded to
 * Crashlytics, logged, and then mapped to a message.
 */
package fit.vitruve.vitruve.presentation.views.changeFavouriteEquation

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.markFormulaAsFavoriteUseCase.MarkFormulaAsFavoriteUseCase
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChangeFavouriteEquationViewModel(
    private val markFormulaAsFavoriteUseCase: MarkFormulaAsFavoriteUseCase
): ViewModel() {

    companion object {
        private const val TAG = "ChangeFavouriteEquationVM"
    }

    /**
     * Backing field that only this class writes; the screen sees the read-only view below.
     */
    private val _changeExerciseResult: MutableLiveData<ResultWithError<Exercise?, Int>> = MutableLiveData()
    val changeExerciseResult: LiveData<ResultWithError<Exercise?, Int>> get() = _changeExerciseResult

    /**
     * Resolved on every call rather than cached, so each request uses whatever session is injected
     * at that moment.
     */
    private fun getSessionData() = getInjected(SessionData::class)

    fun updateFavouriteFormula(exerciseId: String,
                               newFavoriteFormula: ExerciseFormula,
                               currentExerciseFormulas: List<ExerciseFormula>) {
        // The Main dispatcher lets the `.value` assignments below run on the main thread, which
        // LiveData's setValue requires.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // getSessionData() is looked up twice, once for the token and once for the user
                // id.
                val result = markFormulaAsFavoriteUseCase.execute(
                    getSessionData().token,
                    getSessionData().user.id,
                    exerciseId,
                    newFavoriteFormula,
                    currentExerciseFormulas,
                )
                // The exercise type is nullable, so a success may carry null.
                _changeExerciseResult.value = ResultWithError.Success(result)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, for example when the ViewModel is cleared, is
                // neither reported nor shown as an error.
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                // A null exception message is logged as an empty string.
                Log.e(TAG, e.message ?: "")
                // The first matching branch wins, and any exception type not listed falls through
                // to the generic vitruve_error message.
                _changeExerciseResult.value = ResultWithError.Error(
                    when (e) {
                        is VitruveUserExercisesMapperError -> R.string.vitruve_mapping_exercises_error
                        is FetchExercisesError -> R.string.vitruve_fetch_exercises_error
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

}
