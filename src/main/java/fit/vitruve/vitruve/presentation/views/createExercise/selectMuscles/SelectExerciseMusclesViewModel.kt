/*
 * Loads the muscle list once, when the view model is created, taking the use case's cache when it
 * has entries and otherwise fetching with the session token. It splits the muscles into upper-body
 * and lower-body checkbox models and publishes each list through LiveData, or a string resource id
 * when loading fails. Muscles already in selectedMuscles get their checkboxes ticked before
 * publishing. The raw list kept in getMusclesResult is what getExerciseMuscles later uses to turn
 * checkbox models back into ExerciseMuscleInfo.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.selectMuscles

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper.toMuscleExerciseInfo
import fit.vitruve.vitruve.domain.useCases.exercise.getMuscles.GetMusclesUseCase
import fit.vitruve.vitruve.presentation.models.ExerciseMuscleInfo
import fit.vitruve.vitruve.presentation.models.MuscleWorkGroupInfo
import fit.vitruve.vitruve.presentation.models.VitruveCheckBoxModel
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The converter goes straight to VitruveViewModel; getMusclesUseCase is the only source of muscle
 * data here.
 */
class SelectExerciseMusclesViewModel(private val getMusclesUseCase: GetMusclesUseCase,
                                     localizedUnitConverter: LocalizedUnitConverter):
    VitruveViewModel(localizedUnitConverter) {
    /**
     * Stays null until loading succeeds, so getExerciseMuscles returns all nulls if it is called
     * before then.
     */
    private val _getMusclesResult: MutableLiveData<List<ExerciseMuscle>> = MutableLiveData()
    val getMusclesResult: LiveData<List<ExerciseMuscle>> get() = _getMusclesResult

    private val _selectedMuscles: MutableLiveData<List<ExerciseMuscleInfo>> = MutableLiveData()
    val selectedMuscles: LiveData<List<ExerciseMuscleInfo>> get() = _selectedMuscles

    private val _predominantWorkGroup: MutableLiveData<MuscleWorkGroupInfo> = MutableLiveData()
    val predominantWorkGroup: LiveData<MuscleWorkGroupInfo> get() = _predominantWorkGroup

    /**
     * On failure, the Int is a string resource id chosen in the catch block of getMuscles.
     */
    private val _getUpperMusclesResult = MutableLiveData<ResultWithError<List<VitruveCheckBoxModel>, Int>>()
    val getUpperMusclesResult: LiveData<ResultWithError<List<VitruveCheckBoxModel>, Int>> get() = _getUpperMusclesResult

    private val _getLowerMusclesResult = MutableLiveData<ResultWithError<List<VitruveCheckBoxModel>, Int>>()
    val getLowerMusclesResult: LiveData<ResultWithError<List<VitruveCheckBoxModel>, Int>> get() = _getLowerMusclesResult

    /**
     * Loading starts once, at construction; no public method starts it again.
     */
    init {
       getMuscles()
    }

    private fun getMuscles() {
        // Runs on the main dispatcher because LiveData.value may only be assigned from the main
        // thread.
        viewModelScope.launch(context = Dispatchers.Main) {
            try {
                // Cached muscles are used when present, otherwise they are fetched
                val muscles = getMusclesUseCase.cachedMuscles().orEmpty()
                    .ifEmpty {
                        // Reached when the cache returns null or an empty list, because orEmpty
                        // turns null into empty and ifEmpty then fetches.
                        getMusclesUseCase.execute(sessionData.token)
                    }
                _getMusclesResult.value = muscles.toMutableList()
                val exerciseMuscles = muscles.map { it.toMuscleExerciseInfo() }
                val upperMusclesList = transformUpperMuscles(exerciseMuscles)
                val lowerMusclesList = transformLowerMuscles(exerciseMuscles)
                // For each selected muscle, any checkbox in either list with the same name gets
                // isChecked = true through apply. This changes those models in place before they
                // are published, and the list that map returns is not used. Selection only applies
                // if selectedMuscles already holds a value when this line runs.
                selectedMuscles.value?.toMutableList().orEmpty()
                    .map { exercise ->
                        lowerMusclesList.find { it.checkBoxItem == exercise.name }?.apply { isChecked = true }
                        upperMusclesList.find { it.checkBoxItem == exercise.name }?.apply { isChecked = true }
                    }
                _getUpperMusclesResult.value = ResultWithError.Success(upperMusclesList)
                _getLowerMusclesResult.value = ResultWithError.Success(lowerMusclesList)

            } catch (e: CancellationException) {
                // Rethrows cancellation so it is not recorded or shown to the user as an error.
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.e("ExerciseDetailVM", e.message.orEmpty())
                // Picks the first matching error type; any other throwable falls back to the
                // generic message.
                val msgId = when (e) {
                    is VitruveUserExercisesMapperError -> R.string.vitruve_mapping_exercises_error
                    is FetchExercisesError -> R.string.vitruve_fetch_exercises_error
                    is NetworkServiceError.Failure -> R.string.vitruve_network_error
                    is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                    is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                    is NetworkServiceError.ServerError -> R.string.vitruve_server_error
                    is AuthenticationError -> R.string.vitruve_authentication_error
                    else -> R.string.vitruve_error
                }
                // The error is published only through the upper-body result; the lower-body result
                // keeps its previous value.
                _getUpperMusclesResult.value = ResultWithError.Error(msgId)
            }
        }
    }

    /**
     * Keeps only muscles whose workGroup equals the UPPER_BODY raw value. The checkbox item is the
     * muscle name, which the matching in getMuscles and getExerciseMuscles relies on.
     */
    private fun transformUpperMuscles(muscleExercise: List<ExerciseMuscleInfo>): List<VitruveCheckBoxModel> {
        return muscleExercise
            .filter { muscleWorkGroup -> muscleWorkGroup.workGroup == MuscleWorkGroupInfo.UPPER_BODY.rawValue }
            .map { exerciseMuscleInfo ->
                VitruveCheckBoxModel(exerciseMuscleInfo.name, exerciseMuscleInfo.nameResourceId, exerciseMuscleInfo.workGroup)
            }
    }

    /**
     * Same as the upper-body filter but for LOWER_BODY, so a muscle with any other work group
     * appears in neither list.
     */
    private fun transformLowerMuscles(muscleExercise: List<ExerciseMuscleInfo>): List<VitruveCheckBoxModel> {
        return muscleExercise
            .filter { muscleWorkGroup -> muscleWorkGroup.workGroup == MuscleWorkGroupInfo.LOWER_BODY.rawValue }
            .map { exerciseMuscleInfo ->
                VitruveCheckBoxModel(exerciseMuscleInfo.name, exerciseMuscleInfo.nameResourceId, exerciseMuscleInfo.workGroup)
            }
    }

    /**
     * Returns a list the same length as the argument: each checkbox maps to the muscle whose
     * name.name equals its checkBoxItem, or to null when there is no match or the entry is null.
     * For example, [A, null] gives [info for A, null]. A null argument throws through !!.
     */
    fun getExerciseMuscles(selectedMuscles: List<VitruveCheckBoxModel?>?) =
        getMusclesResult.value?.toMutableList().orEmpty().let { workGroupMuscles ->
            selectedMuscles!!.map { selectedMuscle ->
                workGroupMuscles.find { muscle -> muscle.name.name == selectedMuscle?.checkBoxItem }
                    ?.toMuscleExerciseInfo()
            }
        }

    /**
     * Replaces the whole selection; getMuscles reads it only to pre-check checkboxes.
     */
    fun setSelectedMuscles(selectedMuscles: List<ExerciseMuscleInfo>) {
        _selectedMuscles.value = selectedMuscles
    }

    fun setPredominantWorkGroup(muscleWorkGroupInfo: MuscleWorkGroupInfo) {
        _predominantWorkGroup.value = muscleWorkGroupInfo
    }

    companion object {
        const val TAG = "SelectExerciseMusclesViewModel"
    }
}
