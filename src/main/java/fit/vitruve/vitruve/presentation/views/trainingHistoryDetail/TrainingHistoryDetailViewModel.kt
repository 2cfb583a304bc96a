/*
 * Backs a training history detail screen by loading trainings with their sets, deleting, editing
 * or finishing trainings, and fetching a spreadsheet for one training day. Each public action
 * starts a coroutine on the main dispatcher, awaits a suspending use case and posts a
 * ResultWithError to a LiveData the screen observes. Failures are reported to Crashlytics, logged
 * and mapped to a string resource id, which is the Int error type of every LiveData here. The
 * token, user and locale come from the inherited VitruveViewModel state, either read directly or
 * passed in by the caller.
 */
package fit.vitruve.vitruve.presentation.views.trainingHistoryDetail

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.GetSpreadsheetError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.training.TrainingWithSets
import fit.vitruve.vitruve.domain.models.training.UpdateTrainingSets
import fit.vitruve.vitruve.domain.useCases.training.deleteTrainingUseCase.DeleteTrainingUseCase
import fit.vitruve.vitruve.domain.useCases.training.finishTrainingUseCase.FinishTrainingUseCase
import fit.vitruve.vitruve.domain.useCases.training.getSpreadsheetForTrainingDayUseCase.GetSpreadsheetForTrainingDayUse
import fit.vitruve.vitruve.domain.useCases.training.getTrainingWithSetsUseCase.GetTrainingWithSetsUseCase
import fit.vitruve.vitruve.domain.useCases.training.updateTrainingSetsUseCase.UpdateTrainingSetsUseCase
import fit.vitruve.vitruve.presentation.models.SpreadsheetResult
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.util.Date

class TrainingHistoryDetailViewModel(
    private val getTrainingWithSetsUseCase: GetTrainingWithSetsUseCase,
    private val deleteTrainingUseCase: DeleteTrainingUseCase,
    private val finishTrainingUseCase: FinishTrainingUseCase,
    private val dataValidator: DataValidator,
    private val updateTrainingSetsUseCase: UpdateTrainingSetsUseCase,
    private val getSpreadsheetForTrainingDayUse: GetSpreadsheetForTrainingDayUse,
    localizedUnitConverter: LocalizedUnitConverter,
) : VitruveViewModel(localizedUnitConverter = localizedUnitConverter) {

    companion object {
        /**
         * Log tag for every method except getSpreadsheetForTrainingDay, which logs under its own
         * literal tag.
         */
        const val TAG = "HistoryDetailVM"
    }

    /**
     * On success holds one TrainingWithSets per requested id, in the same order as the ids given
     * to getRepetitionsInfo.
     */
    private val _trainingWithSetsLiveData =
        MutableLiveData<ResultWithError<List<TrainingWithSets>, Int>>()
    val trainingWithSetsLiveData: LiveData<ResultWithError<List<TrainingWithSets>, Int>> =
        _trainingWithSetsLiveData

    /**
     * Written by both deleteTraining and updateTrainingSets, so an observer sees whichever of them
     * finished last and cannot tell the two apart from the value.
     */
    private val _updateTrainingWithSetsLiveData = MutableLiveData<ResultWithError<Unit, Int>>()
    val updateTrainingWithSetsLiveData: LiveData<ResultWithError<Unit, Int>> =
        _updateTrainingWithSetsLiveData

    private val _finishTrainingLiveData = MutableLiveData<ResultWithError<Unit, Int>>()
    val finishTrainingLiveData: LiveData<ResultWithError<Unit, Int>> =
        _finishTrainingLiveData


    /**
     * The public getter returns the same backing object each time, so observers attach to the
     * instance held in this field.
     */
    private var _getSpreadsheetLiveData = MutableLiveData<ResultWithError<SpreadsheetResult, Int>>()
    val getSpreadsheetLiveData: LiveData<ResultWithError<SpreadsheetResult, Int>>
        get() = _getSpreadsheetLiveData

    /**
     * For ids [a, b] the result is [training a, training b]. An empty list posts Success with an
     * empty list and makes no calls. If any fetch throws, trainings already fetched are dropped
     * and only the error is posted.
     */
    fun getRepetitionsInfo(trainingIds: List<String>) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // One training after another, because the use case cancels a request still in
                // flight when the next one starts.
                val trainingsWithSets = trainingIds.map { id ->
                    getTrainingWithSetsUseCase.execute(sessionData.token, id)
                }
                _trainingWithSetsLiveData.value = ResultWithError.Success(trainingsWithSets.toList())
            } catch (error: CancellationException) {
                // Caught ahead of Throwable so that coroutine cancellation propagates instead of
                // being turned into an error state; every method here does the same.
                throw error
            } catch (error: Throwable) {
                Firebase.crashlytics.recordException(error)
                Log.e(TAG, error.message ?: "")
                // The when takes the first matching branch in order, and any error not listed
                // falls through to the generic vitruve_error message.
                _trainingWithSetsLiveData.value =
                    when (error) {
                        is NetworkServiceError.InvalidResponse -> ResultWithError.Error(R.string.vitruve_error_invalid_response)
                        is NetworkServiceError.Failure -> ResultWithError.Error(R.string.vitruve_network_error)
                        is NetworkServiceError.ConnectionError -> ResultWithError.Error(R.string.vitruve_internet_connection_error)
                        is AuthenticationError -> ResultWithError.Error(R.string.vitruve_authentication_error)
                        else -> ResultWithError.Error(R.string.vitruve_error)
                    }
            }
        }
    }

    /**
     * Unlike getRepetitionsInfo, the token comes from the caller rather than from sessionData. An
     * empty id list posts Success without calling the use case.
     */
    fun deleteTraining(token: String, trainingId: List<String>) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // One deletion after another, because the use case cancels a request still in
                // flight when the next one starts. The first that throws lands in the catch.
                // Deletions that already went through are not undone here, so an error can follow
                // partial removal.
                trainingId.map { id ->
                    deleteTrainingUseCase.execute(token, id)
                }
                // Success goes to the LiveData shared with updateTrainingSets; there is no
                // separate delete result.
                _updateTrainingWithSetsLiveData.value = ResultWithError.Success(Unit)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Firebase.crashlytics.recordException(error)
                Log.e(TAG, error.message ?: "")
                _updateTrainingWithSetsLiveData.value =
                    when (error) {
                        is NetworkServiceError.InvalidResponse -> ResultWithError.Error(R.string.vitruve_error_invalid_response)
                        is NetworkServiceError.Failure -> ResultWithError.Error(R.string.vitruve_network_error)
                        is NetworkServiceError.ConnectionError -> ResultWithError.Error(R.string.vitruve_internet_connection_error)
                        is AuthenticationError -> ResultWithError.Error(R.string.vitruve_authentication_error)
                        else -> ResultWithError.Error(R.string.vitruve_error)
                    }
            }
        }
    }

    /**
     * Sends all set changes for a single training in one use case call and reports only success or
     * a mapped error, not the updated data.
     */
    fun updateTrainingSets(
        token: String,
        trainingId: String,
        updatedTrainingSets: UpdateTrainingSets,
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                updateTrainingSetsUseCase.execute(
                    token,
                    trainingId,
                    updatedTrainingSets,
                )
                _updateTrainingWithSetsLiveData.value = ResultWithError.Success(Unit)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Firebase.crashlytics.recordException(error)
                Log.e(TAG, error.message ?: "")
                _updateTrainingWithSetsLiveData.value =
                    when (error) {
                        is NetworkServiceError.InvalidResponse -> ResultWithError.Error(R.string.vitruve_error_invalid_response)
                        is NetworkServiceError.Failure -> ResultWithError.Error(R.string.vitruve_network_error)
                        is NetworkServiceError.ConnectionError -> ResultWithError.Error(R.string.vitruve_internet_connection_error)
                        is AuthenticationError -> ResultWithError.Error(R.string.vitruve_authentication_error)
                        else -> ResultWithError.Error(R.string.vitruve_error)
                    }
            }
        }
    }

    /**
     * Only the get-training use case is asked to cancel; the other use cases and the coroutines
     * already launched in viewModelScope are not touched here.
     */
    fun cancelTasks() {
        getTrainingWithSetsUseCase.cancelTask()
    }

    /**
     * Pure delegation with no coroutine, so it can be called synchronously while the user edits a
     * value.
     */
    fun validateRepetitionSpeed(speed: BigDecimal): Boolean =
        dataValidator.validateRepetitionSpeed(speed)

    /**
     * Passes the value straight to the validator without any unit conversion, so it must already
     * be in kilograms.
     */
    fun validateLiftWeight(weightInKilograms: BigDecimal): Boolean =
        dataValidator.validateLiftWeight(weightInKilograms)

    /**
     * Sends the day as epoch milliseconds from Date.time, together with the base class locale's
     * language and the user's preferred system of measurement.
     */
    fun getSpreadsheetForTrainingDay(trainingDate: Date, exerciseUniqueName: String) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val token = sessionData.token
                val language = locale.language
                val preferredSystemOfMeasurement = sessionData.user.preferredSystemOfMeasurement
                val spreadsheet = getSpreadsheetForTrainingDayUse.execute(
                    token,
                    trainingDate.time,
                    exerciseUniqueName,
                    language,
                    preferredSystemOfMeasurement
                )
                // The original Date is kept next to the spreadsheet so the observer knows which
                // day the result belongs to.
                _getSpreadsheetLiveData.value =
                    ResultWithError.Success(SpreadsheetResult(spreadsheet, trainingDate))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Firebase.crashlytics.recordException(error)
                Log.e("TrainingHistoryVM", error.message ?: "")
                // GetSpreadsheetError is checked first but maps to the same generic message as the
                // else branch.
                _getSpreadsheetLiveData.value =
                    when (error) {
                        is GetSpreadsheetError -> ResultWithError.Error(R.string.vitruve_error)
                        is NetworkServiceError.InvalidResponse -> ResultWithError.Error(R.string.vitruve_error_invalid_response)
                        is NetworkServiceError.Failure -> ResultWithError.Error(R.string.vitruve_network_error)
                        is NetworkServiceError.ConnectionError -> ResultWithError.Error(R.string.vitruve_internet_connection_error)
                        is AuthenticationError -> ResultWithError.Error(R.string.vitruve_authentication_error)
                        else -> ResultWithError.Error(R.string.vitruve_error)
                    }
            }
        }
    }

    /**
     * Finishes trainings one after another, each awaited before the next; the first failure skips
     * the remaining ids, while trainings already finished stay finished. An empty list posts
     * Success with no calls.
     */
    fun finishTrainings(token: String, trainingIds: List<String>) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                trainingIds.map { id ->
                    finishTrainingUseCase.execute(token, id)
                }
                // Posted only after every id in the list has been finished without an error.
                _finishTrainingLiveData.value = ResultWithError.Success(Unit)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Firebase.crashlytics.recordException(error)
                Log.e(TAG, error.message ?: "")
                _finishTrainingLiveData.value =
                    when (error) {
                        is NetworkServiceError.InvalidResponse -> ResultWithError.Error(R.string.vitruve_error_invalid_response)
                        is NetworkServiceError.Failure -> ResultWithError.Error(R.string.vitruve_network_error)
                        is NetworkServiceError.ConnectionError -> ResultWithError.Error(R.string.vitruve_internet_connection_error)
                        is AuthenticationError -> ResultWithError.Error(R.string.vitruve_authentication_error)
                        else -> ResultWithError.Error(R.string.vitruve_error)
                    }
            }
        }
    }
}
