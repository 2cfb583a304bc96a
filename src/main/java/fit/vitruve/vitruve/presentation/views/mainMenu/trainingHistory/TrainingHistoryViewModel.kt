/*
 * Backs a training history screen by loading paged trainings for one exercise, loading an
 * exercise, deleting one day's trainings and fetching a day's spreadsheet. Each public action
 * launches a coroutine on the main dispatcher, calls one use case with the session token and posts
 * either Success with the data or Error with a string resource id to its own LiveData. Completed
 * trainings gathered from the pages build up in allTrainingsList, and isDataCached records whether
 * that list was last filled by setTrainings or by a page from nextTrainings. selectedExerciseInfo
 * has to be assigned before nextTrainings receives a non-empty page.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.trainingHistory

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.GetSpreadsheetError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.training.Training
import fit.vitruve.vitruve.domain.useCases.exercise.getExercise.GetExerciseUseCase
import fit.vitruve.vitruve.domain.useCases.training.deleteTrainingsForDayUseCase.DeleteTrainingsForDayUseCase
import fit.vitruve.vitruve.domain.useCases.training.getSpreadsheetForTrainingDayUseCase.GetSpreadsheetForTrainingDayUse
import fit.vitruve.vitruve.domain.useCases.training.getTrainingsUseCase.GetTrainingsUseCase
import fit.vitruve.vitruve.presentation.models.ExerciseInfo
import fit.vitruve.vitruve.presentation.models.SpreadsheetResult
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every operation reads sessionData for the token, and getExercise also reads the user id from it,
 * so these calls need a signed-in session.
 */
internal class TrainingHistoryViewModel(
    private val getTrainingsUseCase: GetTrainingsUseCase,
    private val deleteTrainingsForDayUseCase: DeleteTrainingsForDayUseCase,
    private val getExerciseUseCase: GetExerciseUseCase,
    private val getSpreadsheetForTrainingDayUse: GetSpreadsheetForTrainingDayUse,
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(localizedUnitConverter) {

    companion object {
        const val TAG = "TrainingHistoryVM"
    }

    /**
     * These getters return whichever backing MutableLiveData is current. After resetLiveData they
     * hand out new objects, and observers still attached to the old ones receive nothing more.
     */
    val nextTrainingsLiveData: LiveData<ResultWithError<List<Training>, Int>>
        get() = _nextTrainingsLiveData

    val deletedTrainingLiveData: LiveData<ResultWithError<Unit, Int>>
        get() = _deletedTrainingLiveData

    val getExerciseLiveData: LiveData<ResultWithError<Exercise, Int>>
        get() = _getExerciseLiveData

    val getSpreadsheetLiveData: LiveData<ResultWithError<SpreadsheetResult, Int>>
        get() = _getSpreadsheetLiveData

    /**
     * Set to true by setTrainings and back to false when nextTrainings appends a page that matches
     * selectedExerciseInfo.
     */
    var isDataCached: Boolean = false

    /**
     * It is lateinit and is read only for non-empty pages. Callers can test
     * isSelectedExerciseInfoInitialized before relying on it.
     */
    lateinit var selectedExerciseInfo: ExerciseInfo

    /**
     * These are var so that resetLiveData can swap in fresh instances with no value, which keeps a
     * newly attached observer from getting the previous result again.
     */
    private var _nextTrainingsLiveData = MutableLiveData<ResultWithError<List<Training>, Int>>()
    private var _deletedTrainingLiveData = MutableLiveData<ResultWithError<Unit, Int>>()
    private var _getExerciseLiveData = MutableLiveData<ResultWithError<Exercise, Int>>()
    private var _getSpreadsheetLiveData = MutableLiveData<ResultWithError<SpreadsheetResult, Int>>()
    /**
     * Holds only trainings whose endDate is not null, while the LiveData receives each page
     * unfiltered. For example, a page of 10 with 2 unfinished trainings adds 8 entries here.
     */
    var allTrainingsList = mutableListOf<Training>()

    /**
     * Replaces all four result streams, so callers must observe the getters again after this call.
     */
    fun resetLiveData() {
        _getSpreadsheetLiveData = MutableLiveData()
        _nextTrainingsLiveData = MutableLiveData()
        _deletedTrainingLiveData = MutableLiveData()
        resetExerciseLiveData()
    }

    /**
     * Resets only the exercise stream, which lets a new exercise be loaded without clearing the
     * training, delete or spreadsheet results.
     */
    fun resetExerciseLiveData() {
        _getExerciseLiveData = MutableLiveData()
    }

    /**
     * Calls cancelTask on each of the four use cases in turn and changes none of the LiveData.
     */
    fun cancelTasks() {
        getSpreadsheetForTrainingDayUse.cancelTask()
        getTrainingsUseCase.cancelTask()
        deleteTrainingsForDayUseCase.cancelTask()
        getExerciseUseCase.cancelTask()
    }

    fun reloadTrainings(){
        getTrainingsUseCase.reload()
    }

    /**
     * With reload true the use case is asked for a fresh first page. If the page is empty, the
     * list is cleared. If the page matches the selected exercise, the list is replaced by it. A
     * non-empty page for another exercise leaves the list untouched, and the page is still posted.
     */
    fun nextTrainings(exerciseUniqueName: String, reload: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val trainings =
                    getTrainingsUseCase.nextPaginatedTrainings(
                        sessionData.token,
                        exerciseUniqueName,
                        reload
                    )
                // This clear is needed because the match check below returns false for an empty
                // page, so a reload that finds no trainings would otherwise leave stale entries.
                if (reload && trainings.isEmpty()) {
                    allTrainingsList.clear()
                }
                if (isItDataOfCurrentExercise(trainings)) {
                    // On reload the old pages are dropped once a matching page or an empty page
                    // has arrived.
                    if (reload) {
                        allTrainingsList.clear()
                    }
                    allTrainingsList.addAll(trainings.filter { training -> training.endDate != null })
                    isDataCached = false
                }

                // Observers get the raw page even when it was not added to allTrainingsList, for
                // example when it belongs to another exercise.
                _nextTrainingsLiveData.value = ResultWithError.Success(trainings)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                Firebase.crashlytics.recordException(throwable)
                Log.e(TAG, throwable.message ?: "")
                // Known error types map to specific messages, and anything else, including an
                // unset selectedExerciseInfo, maps to the generic vitruve_error.
                _nextTrainingsLiveData.value = ResultWithError.Error(
                    when (throwable) {
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        is VitruveUserExerciseMapperError -> R.string.vitruve_error_in_the_response
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

    /**
     * With reload true the exercise always comes from execute. Otherwise a cached, non-deleted
     * exercise is used, and execute is called only when the cache returns null.
     */
    fun getExercise(exerciseId: String, reload: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val currentExercise = if (reload) {
                    getExerciseUseCase.execute(
                        sessionData.user.id,
                        sessionData.token,
                        exerciseId
                    )
                } else {
                    getExerciseUseCase.cachedNotDeletedExercise(sessionData.user.id, exerciseId)
                        ?: getExerciseUseCase.execute(
                            sessionData.user.id,
                            sessionData.token,
                            exerciseId
                        )
                }
                _getExerciseLiveData.value = ResultWithError.Success(currentExercise)

            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                Firebase.crashlytics.recordException(throwable)
                Log.e(TAG, throwable.message ?: "")
                // These branches match the ones in nextTrainings, so both screens show the same
                // message for the same failure.
                _getExerciseLiveData.value = ResultWithError.Error(
                    when (throwable) {
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        is VitruveUserExerciseMapperError -> R.string.vitruve_error_in_the_response
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

    /**
     * onlyUnfinished is passed straight to the use case. Neither allTrainingsList nor isDataCached
     * is changed here, so the list keeps deleted entries until trainings are loaded again.
     */
    fun deleteTrainingsForDay(
        dayDate: Date,
        exerciseUniqueName: String,
        onlyUnfinished: Boolean
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                deleteTrainingsForDayUseCase.execute(
                    sessionData.token,
                    dayDate,
                    exerciseUniqueName,
                    onlyUnfinished
                )
                _deletedTrainingLiveData.value = ResultWithError.Success(Unit)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                Firebase.crashlytics.recordException(throwable)
                Log.e(TAG, throwable.message ?: "")
                // MissingMandatoryFields is the only delete-specific branch and maps to the
                // invalid input message. Other failures follow the shared network and
                // authentication mapping.
                _deletedTrainingLiveData.value = ResultWithError.Error(
                    when (throwable) {
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        is DeleteTrainingsError.MissingMandatoryFields -> R.string.vitruve_invalid_input_data
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

    /**
     * The day goes to the use case as epoch milliseconds through Date.time, together with the
     * locale's language code and the user's preferred measurement system.
     */
    fun getSpreadsheetForTrainingDay(trainingDate: Date, exerciseUniqueName: String) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val spreadsheet = getSpreadsheetForTrainingDayUse.execute(
                    sessionData.token,
                    trainingDate.time,
                    exerciseUniqueName,
                    locale.language,
                    sessionData.user.preferredSystemOfMeasurement
                )
                // trainingDate is wrapped with the spreadsheet so an observer can tell which day
                // the result belongs to.
                _getSpreadsheetLiveData.value =
                    ResultWithError.Success(SpreadsheetResult(spreadsheet, trainingDate))
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                Firebase.crashlytics.recordException(throwable)
                Log.e(TAG, throwable.message ?: "")
                // GetSpreadsheetError is checked first but maps to the same generic message as the
                // else branch.
                _getSpreadsheetLiveData.value = ResultWithError.Error(
                    when (throwable) {
                        is GetSpreadsheetError -> R.string.vitruve_error
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

    /**
     * Fills the list from trainings supplied by the caller rather than from the network, applying
     * the same endDate filter as nextTrainings, and marks the data as cached. Observers receive
     * the full unfiltered list.
     */
    fun setTrainings(trainings: List<Training>) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                allTrainingsList.clear()
                allTrainingsList.addAll(trainings.filter { training -> training.endDate != null })
                isDataCached = true
                _nextTrainingsLiveData.value = ResultWithError.Success(trainings)
            } catch (throwable: Throwable) {
                Firebase.crashlytics.recordException(throwable)
                Log.e(TAG, throwable.message ?: "")
                _nextTrainingsLiveData.value = ResultWithError.Error(
                    when (throwable) {
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        is VitruveUserExerciseMapperError -> R.string.vitruve_error_in_the_response
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

    /**
     * Only the first training's exerciseId is checked, so a page is assumed to hold one exercise.
     * An empty page always returns false; on reload nextTrainings empties allTrainingsList for it
     * before this check. selectedExerciseInfo is read only for a non-empty page, and if it is still
     * unset the exception is caught by the caller and shown as the generic error.
     */
    private fun isItDataOfCurrentExercise(trainings: List<Training>): Boolean {
        return trainings.isNotEmpty() && selectedExerciseInfo.id == trainings[0].exerciseId
    }

    /**
     * Reflects whether the lateinit selectedExerciseInfo has been assigned, letting callers avoid
     * the exception that nextTrainings would hit on a non-empty page.
     */
    fun isSelectedExerciseInfoInitialized(): Boolean {
        return this::selectedExerciseInfo.isInitialized
    }
}
