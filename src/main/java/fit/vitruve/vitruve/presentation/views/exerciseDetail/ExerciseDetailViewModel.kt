/*
 * Backs the exercise detail screen. It toggles an exercise's favourite flag and loads the muscle
 * list, each in a main-thread coroutine that publishes a ResultWithError to its own LiveData. Each
 * result carries either the data or a string resource id chosen from the caught error type. Both
 * calls send sessionData's token. The class also formats the terms of a quadratic a·x² + b·x + c
 * from three BigDecimals; appendBValue and appendCValue receive the text built so far so they know
 * whether their term leads.
 */
package fit.vitruve.vitruve.presentation.views.exerciseDetail

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.useCases.exercise.getMuscles.GetMusclesUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseExerciseIsFavourite.UpdateExerciseIsFavouriteUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.extensions.isZeroOrNull
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExerciseDetailViewModel(
    private val filesStorageRepository: FilesStorageRepository,
    private val defaultUpdateExerciseIsFavouriteUseCase: UpdateExerciseIsFavouriteUseCase,
    private val getMusclesUseCase: GetMusclesUseCase,
    localizedUnitConverter: LocalizedUnitConverter,

    ) : VitruveViewModel(localizedUnitConverter) {
    /**
     * Holds the updated Exercise on success or a string resource id on failure; it is exposed
     * read-only as updateIsFavouriteResult.
     */
    private val _updateIsFavouriteResult = MutableLiveData<ResultWithError<Exercise, Int>>()
    val updateIsFavouriteResult: LiveData<ResultWithError<Exercise, Int>> =
        _updateIsFavouriteResult

    private var _getMusclesResult =
        MutableLiveData<ResultWithError<List<ExerciseMuscle>, Int>>()
    val getMusclesResult: LiveData<ResultWithError<List<ExerciseMuscle>, Int>>
        get() = _getMusclesResult
    /**
     * Becomes true only after a successful favourite update and is never reset in this class.
     */
    var isHaveChanges = false
    /**
     * Passes the icon path unchanged to filesStorageRepository.fileReference.
     */
    fun getExerciseIcon(iconPath: String): StorageReference =
        filesStorageRepository.fileReference(iconPath)
    fun setExerciseIsFavourite(exerciseId: String, isFavourite: Boolean) {
        // Runs on the main dispatcher because LiveData.value may only be set on the main thread;
        // the use case call suspends here.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val exercise = defaultUpdateExerciseIsFavouriteUseCase.execute(
                    sessionData.token,
                    sessionData.user.id,
                    exerciseId,
                    isFavourite
                )
                _updateIsFavouriteResult.value = ResultWithError.Success(exercise)
                // Reached only when execute returned without throwing, and set after the result is
                // posted.
                isHaveChanges = true
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of being
                // reported as an update error by the Throwable branch.
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.e("TrainingSettingsVM", e.message ?: "")
                // Branches are tried from top to bottom, so the first matching error type picks
                // the message. MaxFavouritesReached sits above the general UpdateExercisesError
                // branch, so it keeps its own message if it is also of that type. Anything
                // unmatched gets vitruve_error.
                _updateIsFavouriteResult.value = when (e) {
                    is NetworkServiceError.InvalidResponse ->
                        ResultWithError.Error(R.string.vitruve_error_invalid_response)

                    is NetworkServiceError.Failure ->
                        ResultWithError.Error(R.string.vitruve_network_error)

                    is NetworkServiceError.ConnectionError ->
                        ResultWithError.Error(R.string.vitruve_internet_connection_error)


                    is AuthenticationError ->
                        ResultWithError.Error(R.string.vitruve_authentication_error)

                    is VitruveUserExerciseMapperError ->
                        ResultWithError.Error(R.string.vitruve_error_in_the_response)

                    is UpdateExercisesError.MaxFavouritesReached ->
                        ResultWithError.Error(R.string.vitruve_cne_message_max_favorites)

                    is UpdateExercisesError ->
                        ResultWithError.Error(R.string.vitruve_error_updating_exercise)

                    else -> ResultWithError.Error(R.string.vitruve_error)
                }
            }
        }
    }

    /**
     * Returns the squared term, formatted with exactly three fraction digits and suffixed with
     * "x²", or String.empty when isZeroOrNull holds. It adds no separator, so a negative value
     * keeps whatever sign formatGenericValue produces.
     */
    fun appendAValue(value:BigDecimal):String=
        when {
            value.isZeroOrNull() -> String.empty
            else -> "${
                formatGenericValue(
                    value,
                    minimumFractionDigits = 3,
                    maximumFractionDigits = 3
                )
            }x²"
        }

    /**
     * Returns the linear term: the absolute value is formatted and the sign is written separately.
     * For example, -1.5 after non-empty currentValue gives " - ", then 1.5 formatted with three
     * fraction digits, then "x". With currentValue equal to String.empty it gives "-", the number
     * and "x".
     */
    fun appendBValue(value: BigDecimal,currentValue:String):String {
        return if (value.isZeroOrNull()) {
            String.empty
        } else {
            val formattedValue =
                formatGenericValue(
                    value.abs(),
                    minimumFractionDigits = 3,
                    maximumFractionDigits = 3
                )
            if (currentValue== String.empty) { // Leading term: no " + " separator, only a minus sign when negative
                // A value for which isZeroOrNull holds has already returned String.empty, so
                // anything not above zero here is negative.
                if (value > BigDecimal.ZERO) {
                    "${formattedValue}x"
                } else {
                    "-${formattedValue}x"
                }
            } else {
                if (value > BigDecimal.ZERO) {
                    " + ${formattedValue}x"
                } else {
                    " - ${formattedValue}x"
                }
            }
        }
    }
    /**
     * Returns the constant term, with the same sign and separator layout as appendBValue but no
     * "x" suffix. For example, 2 after earlier text gives " + " followed by 2 formatted with three
     * fraction digits.
     */
    fun appendCValue(value: BigDecimal,currentValue:String):String{
        return if (value.isZeroOrNull()) {
            String.empty
        } else {
            val formattedValue =
                formatGenericValue(
                    value.abs(),
                    minimumFractionDigits = 3,
                    maximumFractionDigits = 3
                )
            if (currentValue== String.empty) { // Leading term: no " + " separator, only a minus sign when negative
                if (value > BigDecimal.ZERO) {
                    formattedValue
                } else {
                    "-${formattedValue}"
                }
            } else {
                if (value > BigDecimal.ZERO) {
                    " + $formattedValue"
                } else {
                    " - $formattedValue"
                }
            }

        }
    }
    /**
     * Publishes the muscle list, or an error resource id, to getMusclesResult.
     */
    fun getMuscles() {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // Cached muscles are used when available, otherwise they are fetched
                val muscles = getMusclesUseCase.cachedMuscles()?.let {
                    // A non-null but empty cache also triggers a fetch, so the published list
                    // comes from the cache only when the cache has at least one entry.
                    if (it.isNotEmpty()) it else getMusclesUseCase.execute(
                        sessionData.token
                    )
                } ?: getMusclesUseCase.execute(
                    sessionData.token
                )
                _getMusclesResult.value = ResultWithError.Success(muscles)
            } catch (e: CancellationException) {
                // Rethrown for the same reason as in setExerciseIsFavourite: cancellation must
                // propagate rather than become an error result.
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
                // Errors without a matching branch map to vitruve_error.
                // NetworkServiceError.ServerError gets its own message here, whereas the favourite
                // update has no branch for it.
                _getMusclesResult.value = ResultWithError.Error(
                    when (e) {
                        is VitruveUserExercisesMapperError -> R.string.vitruve_mapping_exercises_error
                        is FetchExercisesError -> R.string.vitruve_fetch_exercises_error
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.InvalidResponse ->
                            R.string.vitruve_error_invalid_response

                        is NetworkServiceError.ConnectionError ->
                            R.string.vitruve_internet_connection_error

                        is NetworkServiceError.ServerError -> R.string.vitruve_server_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }
    companion object {
        const val TAG = "ExerciseDetailVM"
    }

}
