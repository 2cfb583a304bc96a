/*
 * Sends edited per-exercise training settings (range of motion and one-rep-max threshold) to their
 * update use cases and publishes each outcome through LiveData. Both update methods launch a
 * coroutine on the main dispatcher and run one use-case call per exercise through parallelMap,
 * passing the session token and user id. If every call returns, the method posts the submitted
 * list as Success. If a throwable escapes, it posts a string resource id chosen by the exception
 * type. The two validation helpers give the screen synchronous checks through DataValidator before
 * it asks for an update.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseRangeOfMotionUseCase.UpdateExerciseRangeOfMotionUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseThresholdOneRepetitionMaximum1RMUseCase.UpdateExerciseOneRepMaxThresholdUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.extensions.parallelMap
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.exercisesFilter.ExercisesOneRmFilterListAdapter
import fit.vitruve.vitruve.presentation.views.exercisesFilter.VitruveFilterListAdapter
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * localizedUnitConverter goes only to VitruveViewModel. sessionData and convertValue are not
 * declared in this class.
 */
class TrainingSettingsViewModel(
    localizedUnitConverter: LocalizedUnitConverter,
    private val updateExerciseRangeOfMotionUseCase: UpdateExerciseRangeOfMotionUseCase,
    private val updateExerciseOneRepMaxUseCase: UpdateExerciseOneRepMaxThresholdUseCase,
    private val dataValidator: DataValidator,
) : VitruveViewModel(localizedUnitConverter) {

    companion object {
        /**
         * Log tag shared by both update methods' failure paths.
         */
        const val TAG = "TrainingSettingsVM"
    }

    /**
     * Holds the latest range-of-motion outcome. On success it carries the same list the caller
     * passed in. On error it carries a string resource id, not a message.
     */
    private val _updateRangeOfMotionResult =
        MutableLiveData<ResultWithError<List<VitruveFilterListAdapter.ExercisesListItem>, Int>>()

    val updateRangeOfMotionResult: LiveData<ResultWithError<List<VitruveFilterListAdapter.ExercisesListItem>, Int>> get() = _updateRangeOfMotionResult

    /**
     * newValue is rounded half-up to a whole number before sending, so 12.5 becomes 13 and 12.4
     * becomes 12.
     */
    fun updateRangeOfMotionValue(exercises: List<VitruveFilterListAdapter.ExercisesListItem>) {
        // The results are set with value rather than postValue, which LiveData allows only on the
        // main thread, so this coroutine must run on Dispatchers.Main.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                exercises.parallelMap { exercise ->
                    updateExerciseRangeOfMotionUseCase.execute(
                        sessionData.token,
                        sessionData.user.id,
                        exercise.exercise.id,
                        exercise.newValue.toBigDecimal().setScale(0, RoundingMode.HALF_UP)
                            .toInt(),
                    )
                }
                // The values returned by execute are discarded. Observers get back the input
                // items, and only once parallelMap has returned without throwing.
                _updateRangeOfMotionResult.value = ResultWithError.Success(exercises)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope stops the coroutine
                // quietly. Otherwise the Throwable branch below would turn it into a generic error
                // result.
                throw e
            } catch (e: Throwable) {
                // The exception is both reported to Crashlytics and logged. A null message is
                // logged as an empty string.
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
                // The specific error types map to their own messages, and anything unmatched falls
                // back to the generic vitruve_error string.
                when (e) {
                    is NetworkServiceError.InvalidResponse -> _updateRangeOfMotionResult.value =
                        ResultWithError.Error(R.string.vitruve_error_invalid_response)
                    is NetworkServiceError.Failure -> _updateRangeOfMotionResult.value =
                        ResultWithError.Error(R.string.vitruve_network_error)
                    is NetworkServiceError.ConnectionError -> _updateRangeOfMotionResult.value =
                        ResultWithError.Error(R.string.vitruve_internet_connection_error)
                    is AuthenticationError -> _updateRangeOfMotionResult.value =
                        ResultWithError.Error(R.string.vitruve_authentication_error)
                    is VitruveUserExerciseMapperError -> _updateRangeOfMotionResult.value =
                        ResultWithError.Error(R.string.vitruve_error_in_the_response)
                    is UpdateExercisesError -> _updateRangeOfMotionResult.value =
                        ResultWithError.Error(R.string.vitruve_error_updating_exercise)
                    else -> _updateRangeOfMotionResult.value =
                        ResultWithError.Error(R.string.vitruve_error)
                }
            }
        }
    }

    /**
     * Outcome holder for one-rep-max updates. It follows the same Success/Error contract as the
     * range-of-motion result.
     */
    private val _updateOneRepetitionMaximumResult =
        MutableLiveData<ResultWithError<List<ExercisesOneRmFilterListAdapter.ExercisesListItem>, Int>>()

    /**
     * Returns false when convertValue yields null for the input. Otherwise it applies the
     * repetition-speed rule to the converted value.
     */
    fun oneRepMaxThresholdValidation(value: String): Boolean {
        val limitedValue = convertValue(UnitWithValue.InputSpeed(value)) ?: return false
        return dataValidator.validateRepetitionSpeed(limitedValue)
    }

    /**
     * Delegates unchanged to DataValidator. The 1 to 99 bounds live there.
     */
    fun percentageValidation1to99(value: BigDecimal): Boolean {
        return dataValidator.validatePercentage1to99(value)
    }

    /**
     * Mirrors updateRangeOfMotionValue: one use-case call per item, the same main-thread result
     * posting and the same error mapping.
     */
    fun updateOneRepMaxThresholdValue(exercises: List<ExercisesOneRmFilterListAdapter.ExercisesListItem>) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // A null newValue (Default) is sent as null, which clears the threshold. Otherwise
                // 80 becomes 0.8.
                exercises.parallelMap { exercise ->
                    updateExerciseOneRepMaxUseCase.execute(
                        sessionData.token,
                        sessionData.user.id,
                        exercise.exercise.id,
                        // Percentage value converted to a fraction
                        exercise.newValue?.let {
                            (it / 100f).toBigDecimal()
                        },
                    )
                }
                // Reached only when no call threw. It posts the original items, including those
                // whose newValue was null.
                _updateOneRepetitionMaximumResult.value = ResultWithError.Success(exercises)
            } catch (e: CancellationException) {
                // Rethrown for the same reason as in updateRangeOfMotionValue, so cancellation is
                // not reported as a failure.
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                // This path logs at verbose level, while the range-of-motion path uses error
                // level.
                Log.v(TAG, e.message ?: "")
                when (e) {
                    is NetworkServiceError.InvalidResponse -> _updateOneRepetitionMaximumResult.value =
                        ResultWithError.Error(R.string.vitruve_error_invalid_response)
                    is NetworkServiceError.Failure -> _updateOneRepetitionMaximumResult.value =
                        ResultWithError.Error(R.string.vitruve_network_error)
                    is NetworkServiceError.ConnectionError -> _updateOneRepetitionMaximumResult.value =
                        ResultWithError.Error(R.string.vitruve_internet_connection_error)
                    is AuthenticationError -> _updateOneRepetitionMaximumResult.value =
                        ResultWithError.Error(R.string.vitruve_authentication_error)
                    is VitruveUserExerciseMapperError -> _updateOneRepetitionMaximumResult.value =
                        ResultWithError.Error(R.string.vitruve_error_in_the_response)
                    is UpdateExercisesError -> _updateOneRepetitionMaximumResult.value =
                        ResultWithError.Error(R.string.vitruve_error_updating_exercise)
                    else -> _updateOneRepetitionMaximumResult.value =
                        ResultWithError.Error(R.string.vitruve_error)
                }
            }
        }
    }

    /**
     * Read-only view of the one-rep-max outcome for observers. It is declared after the methods
     * that set it, but it exposes the same backing field.
     */
    val updateOneRepetitionMaximumResult: LiveData<ResultWithError<List<ExercisesOneRmFilterListAdapter.ExercisesListItem>, Int>>
        get() = _updateOneRepetitionMaximumResult
}
