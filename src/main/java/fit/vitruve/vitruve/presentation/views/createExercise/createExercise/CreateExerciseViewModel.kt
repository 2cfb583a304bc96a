/*
 * Backs the screens that create an exercise, edit a custom or non-custom exercise, or make an
 * exercise from a template, and it holds the form's state in LiveData that the view observes. As
 * the user edits, setter methods collect the tags, muscles, favourite flag, predominant muscle
 * group and icon path into private fields. The isFormDataReady and isDataReadyToEdit methods then
 * check the typed values, build a NewExercise and hand it to one of four private launchers. Each
 * launcher runs a use case in viewModelScope on the main dispatcher. It writes either the
 * converted response or a string resource ID for the error into newExerciseResult. Tags are filled
 * only by getTags, getTagsFromDetails, addTag or setFormFromTemplate, so if none of these has run,
 * no tags are sent.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.createExercise

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.models.exercise.MuscleWorkGroup
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.domain.useCases.exercise.createExercise.CreateNewExerciseUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.fromTemplate.FromTemplateUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.getMuscles.GetMusclesUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.getTags.GetTagsUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.update.UpdateCustomExerciseUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.update.UpdateNoCustomExerciseUseCase
import fit.vitruve.vitruve.presentation.models.ExerciseMuscleInfo
import fit.vitruve.vitruve.presentation.models.IntValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.MuscleWorkGroupInfo
import fit.vitruve.vitruve.presentation.models.VitruveTag
import fit.vitruve.vitruve.presentation.models.transformToExerciseMuscle
import fit.vitruve.vitruve.presentation.models.transformToWorkGroup
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.SingleEvent
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.extensions.isZeroOrNull
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * localizedUnitConverter is not kept as a field; it is only passed on to VitruveViewModel.
 */
class CreateExerciseViewModel(
    private val filesStorageRepository: FilesStorageRepository,
    private val getTagsUseCase: GetTagsUseCase,
    private val createNewExerciseUseCase: CreateNewExerciseUseCase,
    private val getMusclesUseCase: GetMusclesUseCase,
    private val fromTemplateUseCase: FromTemplateUseCase,
    private val updateCustomExerciseUseCase: UpdateCustomExerciseUseCase,
    private val updateNoCustomExerciseUseCase: UpdateNoCustomExerciseUseCase,
    private val dataValidator: DataValidator,
    private val limits: TrainingConstants,
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(localizedUnitConverter) {

    companion object {
        /**
         * Log tag used by the Log.e calls in the catch blocks, except the one in getMuscles.
         */
        const val TAG = "CreateExerciseViewModel"
    }

    /**
     * Guard for setFormFromDetails: the first call sets it to true, and after that the method does
     * nothing.
     */
    private var isInitialized: Boolean = false
    /**
     * Holds the latest tag list or an error resource ID. Every method that changes selectedTags
     * republishes here, so observers see the current chips.
     */
    private var _getTagsResult = MutableLiveData<ResultWithError<List<VitruveTag>, Int>>()
    val getTagsResult: LiveData<ResultWithError<List<VitruveTag>, Int>> get() = _getTagsResult
    /**
     * Working tag list that selection and submission read from. After getTags it holds the user
     * tags, then the built-in tags, then a "+" entry; addTag inserts new tags just before "+". The
     * submit methods drop "+" by name.
     */
    private val selectedTags = MutableLiveData<List<VitruveTag>?>()
    /**
     * Carries a string resource ID for a dialog. The submit methods use postValue; clearForm sets
     * an event with a null ID.
     */
    val showErrorDialog = MutableLiveData<SingleEvent<Int?>>()
    /**
     * Validation state for the name field, written only by nameStateChanged.
     */
    private val _nameFormState = MutableLiveData<IntValueRangeFieldValidationState>()
    val nameFormState: LiveData<IntValueRangeFieldValidationState> = _nameFormState

    /**
     * Validation state for the comment field, written only by commentStateChanged.
     */
    private val _commentFormState = MutableLiveData<IntValueRangeFieldValidationState>()
    val commentFormState: LiveData<IntValueRangeFieldValidationState> = _commentFormState

    /**
     * Validation state for the new-tag dialog field, written only by tagDialogStateChanged.
     */
    private val _tagsDialogFormState = MutableLiveData<IntValueRangeFieldValidationState>()
    val tagsDialogFormState: LiveData<IntValueRangeFieldValidationState> = _tagsDialogFormState

    /**
     * Starts as false and is read when any of the submit paths builds a NewExercise.
     */
    private val _isFavorite = MutableLiveData(false)
    val isFavorite: LiveData<Boolean> get() = _isFavorite
    /**
     * Starts at UPPER_BODY, and clearForm resets it to that; template and details loading may set
     * it to null.
     */
    private var _predominantMuscle = MutableLiveData(MuscleWorkGroup.UPPER_BODY)
    val predominantMuscle: LiveData<MuscleWorkGroup> get() = _predominantMuscle
    /**
     * The selected muscles; the create path refuses to submit while this holds no IDs.
     */
    private var _exerciseMuscles = MutableLiveData<List<ExerciseMuscle>>(listOf())
    val exerciseMuscles: LiveData<List<ExerciseMuscle>> get() = _exerciseMuscles
    /**
     * One result slot shared by create, both update paths and create-from-template. It is null
     * after clearForm.
     */
    private var _newExerciseResult =
        MutableLiveData<ResultWithError<NewExercise, Int>?>()
    val newExerciseResult: LiveData<ResultWithError<NewExercise, Int>?>
        get() = _newExerciseResult

    /**
     * Receives the full muscle list from getMuscles, or its error resource ID.
     */
    private var _getMusclesResult = MutableLiveData<ResultWithError<List<ExerciseMuscle>, Int>>()

    /**
     * Icon path recorded by getExerciseIcon and copied into imagePath on create and on both edit
     * paths.
     */
    private val exerciseIconInfo = MutableLiveData<String?>(null)
    /**
     * Set by setFormFromTemplate or setFormFromDetails, together with exerciseFormula below.
     */
    private val templateId = MutableLiveData<String?>()
    private val exerciseFormula = MutableLiveData<ExerciseFormula?>()

    /**
     * Loads the user's tags and the built-in tags and replaces selectedTags with new VitruveTag
     * objects, so isClicked flags set on the old objects are not carried over.
     */
    fun getTags() {
        // Launched on the main dispatcher so the LiveData setValue calls below run on the main
        // thread, which setValue requires.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val tags = getTagsUseCase.execute(token = sessionData.token)
                val customTags = tags.userTags.map { VitruveTag(it) }
                val defaultTags = tags.vitruveTags.map { VitruveTag(it, true, false) }
                // The "+" entry is always appended last; addTag and canAddTags work on the final
                // element assuming it is that entry.
                selectedTags.value = (customTags + defaultTags + VitruveTag("+")).toMutableList()
                _getTagsResult.value =
                    ResultWithError.Success(selectedTags.value!!)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                // Every other failure is recorded in Crashlytics and logged, then mapped to a
                // string resource ID; any type not listed falls back to vitruve_error.
                Firebase.crashlytics.recordException(t)
                Log.e(TAG, t.message ?: "")
                val error = when (t) {
                    is VitruveUserExercisesMapperError -> {
                        R.string.vitruve_mapping_exercises_error
                    }

                    is FetchExercisesError -> {
                        R.string.vitruve_fetch_exercises_error
                    }

                    is NetworkServiceError.Failure -> {
                        R.string.vitruve_network_error
                    }

                    is NetworkServiceError.InvalidResponse -> {
                        R.string.vitruve_error_invalid_response
                    }

                    is NetworkServiceError.ConnectionError -> {
                        R.string.vitruve_internet_connection_error
                    }

                    is NetworkServiceError.ServerError -> {
                        R.string.vitruve_server_error
                    }

                    is AuthenticationError -> {
                        R.string.vitruve_authentication_error
                    }

                    else -> R.string.vitruve_error
                }
                _getTagsResult.value = ResultWithError.Error(error)
            }
        }
    }

    /**
     * Runs the same load as getTags, then marks as clicked the tags whose names appear in the two
     * lists taken from an existing exercise.
     */
    private fun getTagsFromDetails(
        customTagsDetails: List<String>?, vitruveTagsDetails: List<String>?
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val tags = getTagsUseCase.execute(token = sessionData.token)
                val customTags = tags.userTags.map { VitruveTag(it) }
                val defaultTags = tags.vitruveTags.map { VitruveTag(it, true, false) }

                selectedTags.value = (customTags + defaultTags + VitruveTag("+")).toMutableList()
                // map is used only for its side effect. find returns the first tag with that name,
                // so with duplicate names only the first is marked, and names missing from the
                // loaded list are skipped. Example: details ["legs"] against [legs, arms, +] marks
                // only legs.
                customTagsDetails?.map {
                    val selected = selectedTags.value?.find { selected -> selected.tagName == it }
                    selected?.isClicked = true
                    selected
                }
                // Built-in names are searched across the whole list. A name that exists both as a
                // user tag and a built-in tag therefore marks the user tag, because user tags come
                // first.
                vitruveTagsDetails?.map {
                    val selected = selectedTags.value?.find { selected -> selected.tagName == it }
                    selected?.isClicked = true
                    selected
                }
                // Published after the marking, so the first list emitted already shows the
                // selection.
                _getTagsResult.value =
                    ResultWithError.Success(selectedTags.value!!)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                Firebase.crashlytics.recordException(t)
                Log.e(TAG, t.message ?: "")
                val error = when (t) {
                    is VitruveUserExercisesMapperError -> {
                        R.string.vitruve_mapping_exercises_error
                    }

                    is FetchExercisesError -> {
                        R.string.vitruve_fetch_exercises_error
                    }

                    is NetworkServiceError.Failure -> {
                        R.string.vitruve_network_error
                    }

                    is NetworkServiceError.InvalidResponse -> {
                        R.string.vitruve_error_invalid_response
                    }

                    is NetworkServiceError.ConnectionError -> {
                        R.string.vitruve_internet_connection_error
                    }

                    is NetworkServiceError.ServerError -> {
                        R.string.vitruve_server_error
                    }

                    is AuthenticationError -> {
                        R.string.vitruve_authentication_error
                    }

                    else -> R.string.vitruve_error
                }
                _getTagsResult.value = ResultWithError.Error(error)
            }
        }
    }

    /**
     * Loads all muscles and sets the selection to those whose firebaseID is in templateMuscleIds.
     */
    private fun getMuscles(templateMuscleIds: List<String>) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val cachedMuscles = getMusclesUseCase.cachedMuscles()
                // The cache is used when it has entries. A null or empty cache triggers a fetch
                // with the session token.
                val muscles = if (cachedMuscles.isNullOrEmpty()) {
                    getMusclesUseCase.execute(sessionData.token)
                } else {
                    cachedMuscles
                }
                // Keeps the order of the loaded list, not the order of the IDs. Example: muscles
                // [m1, m2, m3] with IDs [m3, m1] gives [m1, m3]; IDs with no match are dropped.
                val filteredMuscles = muscles.filter {
                    templateMuscleIds.contains(it.firebaseID)
                }
                // The full list goes to _getMusclesResult, while only the matches become the
                // selection.
                _getMusclesResult.value = ResultWithError.Success(muscles)
                _exerciseMuscles.value = filteredMuscles
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                Firebase.crashlytics.recordException(t)
                Log.e("ExerciseDetailVM", t.message ?: "")
                val error = when (t) {
                    is VitruveUserExercisesMapperError -> {
                        R.string.vitruve_mapping_exercises_error
                    }

                    is FetchExercisesError -> {
                        R.string.vitruve_fetch_exercises_error
                    }

                    is NetworkServiceError.Failure -> {
                        R.string.vitruve_network_error
                    }

                    is NetworkServiceError.InvalidResponse -> {
                        R.string.vitruve_error_invalid_response
                    }

                    is NetworkServiceError.ConnectionError -> {
                        R.string.vitruve_internet_connection_error
                    }

                    is NetworkServiceError.ServerError -> {
                        R.string.vitruve_server_error
                    }

                    is AuthenticationError -> {
                        R.string.vitruve_authentication_error
                    }

                    else -> R.string.vitruve_error
                }
                // On failure only the error is published; _exerciseMuscles keeps its previous
                // value.
                _getMusclesResult.value = ResultWithError.Error(error)
            }
        }
    }

    /**
     * Besides returning the storage reference for the path, this records the path as the icon for
     * the next create or edit.
     */
    fun getExerciseIcon(iconPath: String): StorageReference {
        exerciseIconInfo.value = iconPath
        return this.filesStorageRepository.fileReference(iconPath)
    }

    /**
     * Null or empty input fails without calling the validator; otherwise validateExerciseName
     * decides. Both failure branches produce the same state, carrying the message with 2 and 50.
     */
    fun nameStateChanged(name: String?) {
        val state: IntValueRangeFieldValidationState = if (name.isNullOrEmpty()) {
            IntValueRangeFieldValidationState.ValueError(
                R.string.vitruve_name_validation_error,
                2,
                50
            )
        } else if (dataValidator.validateExerciseName(name)) {
            IntValueRangeFieldValidationState.Valid
        } else {
            IntValueRangeFieldValidationState.ValueError(
                R.string.vitruve_name_validation_error,
                2,
                50
            )
        }
        this._nameFormState.value = state
    }

    /**
     * Same pattern with 3 and 400. This state is separate from submission: the submit methods
     * accept a blank comment and send it as null.
     */
    fun commentStateChanged(comment: String?) {
        val state: IntValueRangeFieldValidationState = if (comment.isNullOrEmpty()) {
            IntValueRangeFieldValidationState.ValueError(
                R.string.vitruve_comment_validation_error,
                3,
                400
            )
        } else if (dataValidator.validateExerciseCommentName(comment)) {
            IntValueRangeFieldValidationState.Valid
        } else {
            IntValueRangeFieldValidationState.ValueError(
                R.string.vitruve_comment_validation_error,
                3,
                400
            )
        }
        this._commentFormState.value = state
    }

    /**
     * Same pattern for the new-tag dialog, reusing the name message with 2 and 25 and validating
     * through validateTagName.
     */
    fun tagDialogStateChanged(tag: String?) {
        val state: IntValueRangeFieldValidationState = if (tag.isNullOrEmpty()) {
            IntValueRangeFieldValidationState.ValueError(
                R.string.vitruve_name_validation_error,
                2,
                25
            )
        } else if (dataValidator.validateTagName(tag)) {
            IntValueRangeFieldValidationState.Valid
        } else {
            IntValueRangeFieldValidationState.ValueError(
                R.string.vitruve_name_validation_error,
                2,
                25
            )
        }
        this._tagsDialogFormState.value = state
    }

    fun addTag(tagName: String) {
        // Counts entries whose isDefault is false; at 11 or more the call returns with no change.
        val customTagCount = selectedTags.value?.count { !it.isDefault } ?: 0
        if (customTagCount >= 11) return

        // Drops the last entry, expected to be "+", then adds the new tag and a fresh "+" after
        // it. Example: [a, b, +] becomes [a, b, new, +].
        val aux = selectedTags.value?.toMutableList()
        aux?.removeLast()
        aux?.add(VitruveTag(tagName, false, true))
        aux?.add(VitruveTag("+"))

        selectedTags.value = aux?.toMutableList()
        // Publishes a copy made by toList, so observers get a list object separate from the one in
        // selectedTags.
        _getTagsResult.value = ResultWithError.Success(selectedTags.value?.toList()!!)
    }

    /**
     * Shows or hides the "+" entry based on the same limit of 11 entries whose isDefault is false.
     * At the limit it removes the last entry; below it, it appends "+" if the list does not
     * already end with one.
     */
    fun canAddTags() {
        val aux = selectedTags.value?.toMutableList()
        val customTagCount = selectedTags.value?.count { !it.isDefault } ?: 0
        if (customTagCount >= 11) {
            aux?.removeLast()
        } else {
            val lastTagName = aux?.last()?.tagName
            if (lastTagName != "+") {
                aux?.add(VitruveTag("+"))
            }
        }
        selectedTags.value = aux?.toMutableList()
        _getTagsResult.value = ResultWithError.Success(selectedTags.value?.toList()!!)
    }

    /**
     * Sets isClicked on every tag with the given name, changing those objects in place, then
     * republishes all tags in a new ArrayList. If selectedTags is null, the result is an empty
     * list.
     */
    fun selectedTag(selectedChipName: String, clicked: Boolean) {
        val aux = ArrayList<VitruveTag>()
        selectedTags.value?.forEach { item ->
            if (item.tagName == selectedChipName) item.isClicked = clicked
            aux.add(item)
        }
        selectedTags.value = aux
        _getTagsResult.value = ResultWithError.Success(aux)
    }

    /**
     * Replaces the whole muscle selection; an empty input clears it, and the create path then
     * shows the missing-data dialog.
     */
    fun setSelectedMuscles(exerciseMuscleInfoList: List<ExerciseMuscleInfo>) {
        this._exerciseMuscles.value =
            exerciseMuscleInfoList.map { muscles -> muscles.transformToExerciseMuscle() }
    }

    /**
     * Replaces the predominant group with the value converted from the presentation model.
     */
    fun setSelectedPredominantMuscleGroup(muscleWorkGroupInfo: MuscleWorkGroupInfo) {
        this._predominantMuscle.value = muscleWorkGroupInfo.transformToWorkGroup()
    }

    /**
     * Flips the stored flag; the submit methods read whatever value this leaves.
     */
    fun changeFavoriteExercise() {
        this._isFavorite.value = !_isFavorite.value!!
    }

    fun processValue(value: BigDecimal): String {
        // Zero is shown as an empty field rather than as a number. Other values are formatted with
        // up to 3 fractional places.
        return if (value.isZeroOrNull()) {
            String.empty
        } else {
            formatGenericValue(
                value = value,
                maximumFractionDigits = 3,
            )
        }
    }

    /**
     * Checks the new-exercise form and, if it passes, starts createNewExercise. A failed check
     * only posts a dialog resource ID and sends nothing. Tags, favourite, predominant group and
     * icon come from this ViewModel's state rather than from the parameters.
     */
    fun isFormDataReadyToCreate(
        exerciseName: String,
        exerciseComment: String?,
        exerciseYoutubeURL: String?,
        exerciseROM: Int?,
        exerciseRM: Double?,
        equationX: String?,
        equationY: String?,
    ) {
        // A null selection maps to null, which the next check treats the same as an empty list.
        val exerciseMusclesIds = exerciseMuscles.value?.map { it.firebaseID }

        // Name and at least one muscle are required. Example: a name with no muscles selected
        // shows vitruve_cne_missing_data_dialog.
        if (exerciseName.isEmpty() || exerciseMusclesIds.isNullOrEmpty()) {
            showErrorDialog.postValue(SingleEvent(R.string.vitruve_cne_missing_data_dialog))
        }
        else {
            // The bounds are checked only when both equation fields are filled. Each value is
            // parsed and truncated to an Int, and a null parse counts as 0. Example: X "1000.5"
            // gives 1000 and passes, while Y "1001" fails. There is no lower bound.
            if(!equationX.isNullOrEmpty() && !equationY.isNullOrEmpty()) {
                val equationXFinal = parseValue(equationX)?.toInt() ?: 0
                val equationYFinal = parseValue(equationY)?.toInt() ?: 0
                if (equationXFinal > 1000 || equationYFinal > 1000) {
                    showErrorDialog.postValue(SingleEvent(R.string.vitruve_cne_error_equation_dialog))
                    return
                }
            }
            // Only clicked tags are sent, split by isDefault into vitruveTags and customTags, with
            // "+" excluded by name. If selectedTags is null, both lists are null.
            val defaultSelectedTags: List<String>? = selectedTags.value?.filter {
                it.isDefault && it.tagName != "+" && it.isClicked
            }?.map { it.tagName }
            val customSelectedTags: List<String>? = selectedTags.value?.filter {
                !it.isDefault && it.tagName != "+" && it.isClicked
            }?.map { it.tagName }
            val isFavorite = isFavorite.value
            val predominantWorkGroup = predominantMuscle.value
            val exerciseIcon = Utils.toStringOrNull(exerciseIconInfo.value)

            // createFormula returns null when both fields are empty, so a formula is sent only if
            // at least one of them is filled.
            val formula = createFormula(equationX, equationY)

            // A threshold of exactly 0.0 is sent as null; null and every other value pass through
            // unchanged.
            val rm = if (exerciseRM == 0.0) null else exerciseRM
            val rom = if (exerciseROM == TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM) TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM else exerciseROM

            // A blank comment or video URL becomes null. On this path the comment text is sent
            // unchanged, while the edit and template paths strip newlines from it.
            val comment = if (exerciseComment.isNullOrBlank()) null else exerciseComment
            val youtube = if (exerciseYoutubeURL.isNullOrBlank()) null else exerciseYoutubeURL

            val newExerciseInfo = NewExercise(
                name = exerciseName,
                comments = comment,
                imagePath = exerciseIcon,
                vitruveTags = defaultSelectedTags,
                customTags = customSelectedTags,
                isFavourite = isFavorite,
                rom = rom,
                thresholdRM = rm,
                predominantWorkGroup = predominantWorkGroup,
                muscles = exerciseMusclesIds,
                videoUrl = youtube,
                formula = formula,
                isGenericAthleteExercise = true
            )

            // Submission is asynchronous; the outcome arrives on newExerciseResult.
            createNewExercise(newExerciseInfo)
        }
    }

    /**
     * Uses the same checks as the create path, except that the muscle selection may be empty when
     * uniqueName equals allExerciseName; the name is still required. The built exercise carries
     * formulas and firebaseId and goes to updateNoCustomExercise.
     */
    fun isDataReadyToEditNoCustomExercise(
        allExerciseName: String,
        uniqueName: String?,
        exerciseName: String,
        exerciseComment: String?,
        exerciseYoutubeURL: String?,
        exerciseROM: Int?,
        exerciseRM: Double?,
        equationX: String?,
        equationY: String?,
        formulas: List<ExerciseFormula>,
        firebaseId: String
    ) {
        val exerciseMusclesIds = exerciseMuscles.value?.map { it.firebaseID }

        // Example: with no muscles selected, uniqueName "x" and allExerciseName "x" pass this
        // check, while uniqueName "y" shows the missing-data dialog.
        if (exerciseName.isEmpty() || (exerciseMusclesIds.isNullOrEmpty() && uniqueName != allExerciseName )) {
            showErrorDialog.postValue(SingleEvent(R.string.vitruve_cne_missing_data_dialog))
        }
        else {
            if(!equationX.isNullOrEmpty() && !equationY.isNullOrEmpty()) {
                val equationYFinal = parseValue(equationY)?.toInt() ?: 0
                val equationXFinal = parseValue(equationX)?.toInt() ?: 0
                if (equationXFinal > 1000 || equationYFinal > 1000) {
                    showErrorDialog.postValue(SingleEvent(R.string.vitruve_cne_error_equation_dialog))
                    return
                }
            }
            val defaultSelectedTags: List<String>? = selectedTags.value?.filter {
                it.isDefault && it.tagName != "+" && it.isClicked
            }?.map { it.tagName }
            val customSelectedTags: List<String>? = selectedTags.value?.filter {
                !it.isDefault && it.tagName != "+" && it.isClicked
            }?.map { it.tagName }
            val isFavorite = isFavorite.value
            val predominantWorkGroup = predominantMuscle.value
            val exerciseIcon = Utils.toStringOrNull(exerciseIconInfo.value)

            val formula = createFormula(equationX, equationY)

            val rm = if (exerciseRM == 0.0) null else exerciseRM
            val rom = if (exerciseROM == TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM) TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM else exerciseROM

            // Line-feed characters are removed from the comment, so "a\nb" is sent as "ab";
            // carriage returns are left in place.
            val comment = if (exerciseComment.isNullOrBlank()) null else exerciseComment.replace(
                "\n",
                ""
            )
            val youtube = if (exerciseYoutubeURL.isNullOrBlank()) null else exerciseYoutubeURL

            val newExerciseInfo = NewExercise(
                name = exerciseName,
                comments = comment,
                imagePath = exerciseIcon,
                vitruveTags = defaultSelectedTags,
                customTags = customSelectedTags,
                isFavourite = isFavorite,
                rom = rom,
                thresholdRM = rm,
                predominantWorkGroup = predominantWorkGroup,
                muscles = exerciseMusclesIds,
                videoUrl = youtube,
                formula = formula,
                formulas = formulas,
                firebaseId = firebaseId
            )

            updateNoCustomExercise(newExerciseInfo)
        }
    }
    /**
     * Uses the same checks as the create path. It differs in stripping newlines from the comment,
     * carrying formulas and firebaseId, and submitting through updateCustomExercise.
     */
    fun isDataReadyToEditCustomExercise(
        exerciseName: String,
        exerciseComment: String?,
        exerciseYoutubeURL: String?,
        exerciseROM: Int?,
        exerciseRM: Double?,
        equationX: String?,
        equationY: String?,
        formulas: List<ExerciseFormula>,
        firebaseId: String
    ) {
        val exerciseMusclesIds = exerciseMuscles.value?.map { it.firebaseID }

        if (exerciseName.isEmpty() || exerciseMusclesIds.isNullOrEmpty()) {
            showErrorDialog.postValue(SingleEvent(R.string.vitruve_cne_missing_data_dialog))
        }
        else {
            if(!equationX.isNullOrEmpty() && !equationY.isNullOrEmpty()) {
                val equationXFinal = parseValue(equationX)?.toInt() ?: 0
                val equationYFinal = parseValue(equationY)?.toInt() ?: 0
                if (equationXFinal > 1000 || equationYFinal > 1000) {
                    showErrorDialog.postValue(SingleEvent(R.string.vitruve_cne_error_equation_dialog))
                    return
                }
            }
            val defaultSelectedTags: List<String>? = selectedTags.value?.filter {
                it.isDefault && it.tagName != "+" && it.isClicked
            }?.map { it.tagName }
            val customSelectedTags: List<String>? = selectedTags.value?.filter {
                !it.isDefault && it.tagName != "+" && it.isClicked
            }?.map { it.tagName }
            val isFavorite = isFavorite.value
            val predominantWorkGroup = predominantMuscle.value
            val exerciseIcon = Utils.toStringOrNull(exerciseIconInfo.value)

            val formula = createFormula(equationX, equationY)

            val rm = if (exerciseRM == 0.0) null else exerciseRM
            val rom = if (exerciseROM == TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM) TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM else exerciseROM

            val comment = if (exerciseComment.isNullOrBlank()) null else exerciseComment.replace(
                    "\n",
                    ""
            )
            val youtube = if (exerciseYoutubeURL.isNullOrBlank()) null else exerciseYoutubeURL

            val newExerciseInfo = NewExercise(
                name = exerciseName,
                comments = comment,
                imagePath = exerciseIcon,
                vitruveTags = defaultSelectedTags,
                customTags = customSelectedTags,
                isFavourite = isFavorite,
                rom = rom,
                thresholdRM = rm,
                predominantWorkGroup = predominantWorkGroup,
                muscles = exerciseMusclesIds,
                videoUrl = youtube,
                formula = formula,
                formulas = formulas,
                firebaseId = firebaseId
            )

            updateCustomExercise(newExerciseInfo)
        }
    }

    /**
     * Submits an exercise based on a template without checking the name or muscles; only the
     * equation bound can stop it. firebaseId here is the template's ID.
     */
    fun isFormDataReadyFromTemplate(
        exerciseComment: String?,
        exerciseYoutubeURL: String?,
        exerciseROM: Int?,
        exerciseRM: Double?,
        equationX: String?,
        equationY: String?,
        firebaseId: String
    ) {
        if(!equationX.isNullOrEmpty() && !equationY.isNullOrEmpty()) {
            val equationXFinal = parseValue(equationX)?.toInt() ?: 0
            val equationYFinal = parseValue(equationY)?.toInt() ?: 0
            if (equationXFinal > 1000 || equationYFinal > 1000) {
                showErrorDialog.postValue(SingleEvent(R.string.vitruve_cne_error_equation_dialog))
                return
            }
        }


        // The favourite flag is the only piece of ViewModel state used on this path.
        val isFavorite = isFavorite.value
        val formula = createFormula(equationX, equationY)

        val rm = if (exerciseRM == 0.0) null else exerciseRM
        val rom = if (exerciseROM == TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM) TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM else exerciseROM

        val comment = if (exerciseComment.isNullOrBlank()) null else exerciseComment.replace("\n", "")
        val youtube = if (exerciseYoutubeURL.isNullOrBlank()) null else exerciseYoutubeURL

        // Only the fields the user can change on a template are sent, plus the template's ID as
        // templateId. Tags, muscles and icon are not included.
        val newExerciseInfo = NewExercise(
            comments = comment,
            isFavourite = isFavorite,
            rom = rom,
            thresholdRM = rm,
            videoUrl = youtube,
            formula = formula,
            templateId = firebaseId
        )

        createExerciseFromTemplate(newExerciseInfo)
    }

    /**
     * Returns null only when both inputs are null or empty. If one side is filled, the other side
     * becomes zero, and so does any side whose parse returns null.
     */
    private fun createFormula(
        equationX: String?,
        equationY: String?,
    ): ExerciseFormula? {
        if (equationX.isNullOrEmpty() && equationY.isNullOrEmpty()) return null
        // Y maps to b and X maps to c. The quadratic term a is fixed at zero. Example: X "2", Y "5"
        // gives a=0, b=5, c=2.
        return ExerciseFormula(
            name = "",
            a = BigDecimal(0f.toString()),
            b = equationY?.let { parseValue(it) } ?: BigDecimal.ZERO,
            c = equationX?.let { parseValue(it) } ?: BigDecimal.ZERO,
            r2 = null,
            formulaTest = null,
            isFavourite = false,
            date = null,
            createdWithVBTCam = false
        )
    }

    /**
     * Empties the muscle selection, so a create that follows shows the missing-data dialog until
     * muscles are chosen again.
     */
    fun clearSelectedMuscles() {
        this._exerciseMuscles.value = listOf()
    }

    /**
     * Sends the exercise with the session token and user ID, converts the response with
     * toNewExercise and publishes it. Errors become a string resource ID in the same LiveData.
     */
    private fun createNewExercise(newExercise: NewExercise) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val response = createNewExerciseUseCase.execute(
                    sessionData.token,
                    sessionData.user.id, newExercise)
                _newExerciseResult.value =
                    ResultWithError.Success(response.toNewExercise())
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                Firebase.crashlytics.recordException(t)
                Log.e(TAG, t.message ?: "")
                // This mapping adds create-specific cases for the exercise limit, missing fields,
                // the custom-tag limit and the favourites limit. Fetch, server and authentication
                // errors have no case here and fall to vitruve_error.
                val error = when (t) {
                    is VitruveUserExercisesMapperError -> {
                        R.string.vitruve_mapping_exercises_error
                    }

                    is NetworkServiceError.Failure -> {
                        R.string.vitruve_network_error
                    }

                    is NetworkServiceError.InvalidResponse -> {
                        R.string.vitruve_error_invalid_response
                    }

                    is NetworkServiceError.ConnectionError -> {
                        R.string.vitruve_internet_connection_error
                    }

                    is CreateExerciseError.LimitReachedExercise -> {
                        R.string.vitruve_create_exercise_limit_erached
                    }

                    is CreateExerciseError.MissingMandatoryFields -> {
                        R.string.vitruve_invalid_input_data
                    }

                    is CreateExerciseError.MaxCustomTagsForUser -> {
                        R.string.vitruve_cne_message_max_custom_tag
                    }

                    is CreateExerciseError.MaxFavoritesCount -> {
                        R.string.vitruve_cne_message_max_favorites
                    }

                    else -> R.string.vitruve_error
                }
                _newExerciseResult.value = ResultWithError.Error(error)
            }
        }
    }

    /**
     * The ID comes from newExercise.firebaseId, which the custom edit method fills from its
     * firebaseId parameter.
     */
    private fun updateCustomExercise(newExercise: NewExercise) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val response = updateCustomExerciseUseCase.executeCustom(
                    sessionData.token,
                    sessionData.user.id,
                    newExercise.firebaseId ?: "",
                    newExercise)
                _newExerciseResult.value =
                    ResultWithError.Success(response.toNewExercise())
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                Firebase.crashlytics.recordException(t)
                Log.e(TAG, t.message ?: "")
                // Unlike the create mapping, there are no cases for the exercise limit or missing
                // fields here; both fall to vitruve_error.
                val error = when (t) {
                    is VitruveUserExercisesMapperError -> {
                        R.string.vitruve_mapping_exercises_error
                    }

                    is NetworkServiceError.Failure -> {
                        R.string.vitruve_network_error
                    }

                    is NetworkServiceError.InvalidResponse -> {
                        R.string.vitruve_error_invalid_response
                    }

                    is NetworkServiceError.ConnectionError -> {
                        R.string.vitruve_internet_connection_error
                    }
                    is CreateExerciseError.MaxCustomTagsForUser -> {
                        R.string.vitruve_cne_message_max_custom_tag
                    }

                    is CreateExerciseError.MaxFavoritesCount -> {
                        R.string.vitruve_cne_message_max_favorites
                    }

                    else -> R.string.vitruve_error
                }
                _newExerciseResult.value = ResultWithError.Error(error)
            }
        }
    }

    /**
     * Same flow as updateCustomExercise but through updateNoCustomExerciseUseCase.execute, with
     * the same error mapping.
     */
    private fun updateNoCustomExercise(newExercise: NewExercise) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val response = updateNoCustomExerciseUseCase.execute(
                    sessionData.token,
                    sessionData.user.id,
                    newExercise.firebaseId ?: "",
                    newExercise)
                _newExerciseResult.value =
                    ResultWithError.Success(response.toNewExercise())
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                Firebase.crashlytics.recordException(t)
                Log.e(TAG, t.message ?: "")
                val error = when (t) {
                    is VitruveUserExercisesMapperError -> {
                        R.string.vitruve_mapping_exercises_error
                    }

                    is NetworkServiceError.Failure -> {
                        R.string.vitruve_network_error
                    }

                    is NetworkServiceError.InvalidResponse -> {
                        R.string.vitruve_error_invalid_response
                    }

                    is NetworkServiceError.ConnectionError -> {
                        R.string.vitruve_internet_connection_error
                    }
                    is CreateExerciseError.MaxCustomTagsForUser -> {
                        R.string.vitruve_cne_message_max_custom_tag
                    }

                    is CreateExerciseError.MaxFavoritesCount -> {
                        R.string.vitruve_cne_message_max_favorites
                    }

                    else -> R.string.vitruve_error
                }
                _newExerciseResult.value = ResultWithError.Error(error)
            }
        }
    }

    /**
     * The template ID travels inside NewExercise.templateId; the use case gets no separate ID
     * argument.
     */
    private fun createExerciseFromTemplate(newExercise: NewExercise) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val response = fromTemplateUseCase.execute(
                    sessionData.token,
                    sessionData.user.id,
                    newExercise)
                _newExerciseResult.value =
                    ResultWithError.Success(response.toNewExercise())
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                Firebase.crashlytics.recordException(t)
                Log.e(TAG, t.message ?: "")
                // This mapping covers missing fields and the tag and favourites limits, but not
                // the exercise limit.
                val error = when (t) {
                    is VitruveUserExercisesMapperError -> {
                        R.string.vitruve_mapping_exercises_error
                    }

                    is NetworkServiceError.Failure -> {
                        R.string.vitruve_network_error
                    }

                    is NetworkServiceError.InvalidResponse -> {
                        R.string.vitruve_error_invalid_response
                    }

                    is NetworkServiceError.ConnectionError -> {
                        R.string.vitruve_internet_connection_error
                    }

                    is CreateExerciseError.MissingMandatoryFields -> {
                        R.string.vitruve_invalid_input_data
                    }
                    is CreateExerciseError.MaxCustomTagsForUser -> {
                        R.string.vitruve_cne_message_max_custom_tag
                    }
                    is CreateExerciseError.MaxFavoritesCount -> {
                        R.string.vitruve_cne_message_max_favorites
                    }

                    else -> R.string.vitruve_error
                }
                _newExerciseResult.value = ResultWithError.Error(error)
            }
        }
    }

    /**
     * Resets the form for another entry. getTags only launches here, so the tag list is replaced
     * later, when its fetch finishes. Observers of newExerciseResult are notified with null, and
     * showErrorDialog gets an event with a null ID.
     */
    fun clearForm() {
        this._exerciseMuscles.value = listOf()
        getTags()
        this._isFavorite.value = false
        this._predominantMuscle.value = MuscleWorkGroup.UPPER_BODY
        this._exerciseMuscles.value = listOf()
        this.exerciseIconInfo.value = ""
        this._newExerciseResult.value = null
        this.showErrorDialog.value = SingleEvent(null)
    }

    /**
     * Preloads template data. When the template has tags, the list becomes only those tags, built
     * as built-in tags, with no "+" entry and no user tags; with no template tags, the current
     * list stays. Muscles are resolved asynchronously by getMuscles.
     */
    fun setFormFromTemplate(
        vitruveTagsTemplate: List<String>?,
        predominantWorkGroupTemplate: MuscleWorkGroup?,
        musclesTemplate: List<String>?,
        formulaTemplate: ExerciseFormula?,
        firebaseIdTemplate: String?
    ) {
        if(!vitruveTagsTemplate.isNullOrEmpty()) {
            val defaultTags = vitruveTagsTemplate.map { VitruveTag(it, true, false) }
            selectedTags.value = defaultTags.toMutableList()
            _getTagsResult.value = ResultWithError.Success(selectedTags.value?.toList()!!)
        }

        // A null template group is stored as is, replacing the previous value.
        this._predominantMuscle.value = predominantWorkGroupTemplate
        this.templateId.value = firebaseIdTemplate
        this.exerciseFormula.value = formulaTemplate
        getMuscles(musclesTemplate ?: listOf())
    }

    /**
     * Loads an existing exercise into the form once per ViewModel instance. Later calls are
     * ignored, so edits made since the first call are not reset by it.
     */
    fun setFormFromDetails(
        customTagsDetails: List<String>?,
        vitruveTagsDetails: List<String>?,
        predominantWorkGroupDetails: MuscleWorkGroup?,
        musclesDetails: List<String>?,
        formulaDetails: ExerciseFormula?,
        firebaseIdDetails: String?,
        isFavoriteDetails: Boolean? = false
    ) {
        if (!isInitialized) {
            isInitialized = true
            this.getTagsFromDetails(
                customTagsDetails, vitruveTagsDetails
            )
            // This runs before the coroutine in getTagsFromDetails, which is dispatched through
            // Dispatchers.Main and suspends on the fetch. So it publishes the list held now, or an
            // empty list, and the marked list follows if the fetch succeeds.
            _getTagsResult.value = ResultWithError.Success(selectedTags.value ?: listOf())
            _predominantMuscle.value = predominantWorkGroupDetails
            exerciseFormula.value = formulaDetails
            templateId.value = firebaseIdDetails
            // isFavoriteDetails becomes false only when the argument is omitted; an explicit null
            // is stored as null.
            _isFavorite.value = isFavoriteDetails
            // Null muscle IDs become an empty list, so getMuscles ends with no muscles selected.
            getMuscles(musclesDetails ?: listOf())
        }
    }
}
