/*
 * Drives a single form that creates an exercise, either from scratch or from a template, and edits
 * existing exercises, all backed by CreateExerciseViewModel. The exercise in the launching
 * activity's intent decides the mode: createFrom chooses a create path and editFrom chooses an
 * edit path, and each path both fills the form and picks the save call. The fragment observes
 * view-model LiveData for tags, muscles, favourite state, form validation and save results, and
 * redraws the matching views. Icon, muscle and metric choices come back from other navigation
 * destinations through this destination's saved state handle. Observers and the seek-bar listeners
 * are set up before the populate methods run, so loaded values overwrite the defaults those setups
 * write.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.createExercise

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.chip.Chip
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.models.exercise.MuscleWorkGroup
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.databinding.FragmentCreateNewExerciseBinding
import fit.vitruve.vitruve.databinding.LayoutAddTagBinding
import fit.vitruve.vitruve.domain.models.exercise.CreateFrom
import fit.vitruve.vitruve.domain.models.exercise.EditFrom
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseMuscleInfo
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.IntValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.MuscleWorkGroupInfo
import fit.vitruve.vitruve.presentation.models.VitruveTag
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.SingleEventObserver
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.VitruveFragment
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.getBackStackData
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboardOnTap
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.setUpNoMultipleSpacesFilter
import fit.vitruve.vitruve.presentation.utils.extensions.setUpNoSpaceFilter
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.createExercise.CreateExerciseActivityIntent
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuActivityIntent
import java.math.BigDecimal
import kotlin.math.roundToInt

/**
 * Needs its host activity to be a VitruveActivity, because each analytics helper casts activity to
 * that type and the cast throws ClassCastException otherwise. The form values for ROM, RM and
 * metrics live in this fragment's fields, while tags, muscles, favourite state and validation
 * state live in the view model.
 */
class CreateNewExerciseFragment : VitruveFragment() {

    companion object {
        /**
         * Public so other code can share them; the ROM seek bar and its label begin at
         * DEFAULT_ROM_VALUE before any stored value is loaded.
         */
        const val DEFAULT_ROM_VALUE = 20
        const val DEFAULT_RM_VALUE = 0.0

        /**
         * Horizontal text padding in dp for tag chips, converted with Utils.dpToPxF; a chip whose
         * text is "+" gets the wider value.
         */
        private const val ADD_PADDING_TAG_TEXT = 35
        private const val DEFAULT_PADDING_TAG_TEXT = 20
        /**
         * Passed as both digit arguments of convertAndFormat whenever an RM speed is shown, so the
         * RM label is always formatted with the same digit settings.
         */
        private const val DEFAULT_DIGIT_VALUE = 2
        /**
         * Scales between integer seek-bar progress and the RM value: progress 50 gives 50 * 0.01 =
         * 0.5, and a stored 0.5 gives 0.5 / 0.01 = 50 as progress.
         */
        private const val FACTOR_VALUE_RM = 0.01
    }

    /**
     * Lazy because requireActivity() throws until the fragment is attached; the first read happens
     * in onCreateView.
     */
    private val intentData: CreateExerciseActivityIntent.Data by lazy {
        CreateExerciseActivityIntent.Data(requireActivity().intent)
    }

    private val viewModelCreateExercise: CreateExerciseViewModel by injectedViewModels()

    private lateinit var binding: FragmentCreateNewExerciseBinding

    /**
     * Null when the intent carries no exercise; every mode check then falls to its empty branch,
     * so nothing is filled in and the save item does nothing.
     */
    private var newExercise: NewExercise? = null
    /**
     * Stays null until onCreateOptionsMenu runs; updateButtonSaveState does nothing while it is
     * null.
     */
    private var menuItemSave: MenuItem? = null

    /**
     * A single tag-dialog view reused for every time the add-tag dialog opens, so the entered text
     * and listeners live on across dialogs.
     */
    private val editTagBinding by lazy {
        LayoutAddTagBinding.inflate(layoutInflater)
    }

    /**
     * These hold the values sent on save. User moves of the seek bars and stored values loaded
     * into the form change them. The defaults are 20 for ROM and 0.0 for RM.
     */
    private var equationROMValue = DEFAULT_ROM_VALUE
    private var equationRMValue = DEFAULT_RM_VALUE

    /**
     * The metrics chosen on the metrics step, shown on the form and handed to that step again.
     */
    private var mainMetrics = listOf(TrainingMetric.MAIN_VELOCITY_METRIC)
    private var secondaryMetrics =
        listOf(TrainingMetric.POWER, TrainingMetric.PEAK_VELOCITY, TrainingMetric.ROM)

    /**
     * Reads newExercise from the activity intent each time a view is created, before onViewCreated
     * uses it to pick the mode. The binding is inflated with no parent container.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        newExercise = intentData.newExercise
        binding = FragmentCreateNewExerciseBinding.inflate(inflater)
        return binding.root
    }

    /**
     * setHasOptionsMenu must be called so onCreateOptionsMenu and onOptionsItemSelected are
     * invoked for this fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        setUpUi()
        setUpListeners()
    }

    /**
     * Stores the first item of the inflated menu as the save item; its enabled state is changed
     * only by later updateButtonSaveState calls.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.create_exercise_menu, menu)
        menuItemSave = menu.getItem(0)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The toolbar home button behaves like the system back button. The save item runs the save
     * check for the current mode and always returns true, even when neither mode is set.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                requireActivity().onBackPressed()
                return true
            }
            R.id.edit_exercise_detail_menu -> {
                when (newExercise?.createFrom) {
                    CreateFrom.TEMPLATE -> checkFormDataToSaveFromTemplate()
                    CreateFrom.NEW -> checkFormDataToSaveFromNew()
                    else -> {}
                }

                // Runs independently of the createFrom check above, so an exercise with both
                // fields set triggers both a create and an edit request.
                when (newExercise?.editFrom) {
                    EditFrom.GENERIC -> checkDataToEditNoCustomExercise()
                    EditFrom.TEMPLATE -> checkDataToEditNoCustomExercise()
                    EditFrom.NEW -> checkDataToEditCustomExercise()
                    else -> {}
                }
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each tap either opens another destination whose result returns through the saved state
     * handle, or toggles the favourite flag in the view model.
     */
    private fun setUpListeners() {
        binding.changeExerciseIconCreateExercise.setOnClickListener {
            findNavController().navigate(R.id.action_create_new_exercise_fragment_to_selectExerciseIconFragment)
        }
        binding.muscleGroupConstraintCreateExercise.setOnClickListener {
            goToSelectExerciseMuscles()
        }
        binding.nameImageTextViewCreateExercise.setOnClickListener {
            viewModelCreateExercise.changeFavoriteExercise()
        }
        // Passes the current metric lists as arrays so the metrics step opens with what the form
        // shows now.
        binding.metricsImageViewCreateExercise.setOnClickListener {
            findNavController().navigate(
                CreateNewExerciseFragmentDirections.actionCreateNewExerciseFragmentToSelectExerciseMetricsFragment(
                    mainMetrics.toTypedArray(), secondaryMetrics.toTypedArray()
                )
            )
        }
    }

    /**
     * Opens the main menu on the exercises tab and finishes this activity, so back does not return
     * to the form.
     */
    private fun goToExerciseListActivity() {
        val intent = MainMenuActivityIntent(
            requireActivity(),
            MainMenuActivityIntent.Data(false, R.id.navigation_exercises, true)
        )
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing main menu activity in the task is brought
        // forward and the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        requireActivity().startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Sends the current selection to the muscle picker; with no predominant group chosen yet
     * UPPER_BODY is sent, and with no muscles an empty array.
     */
    private fun goToSelectExerciseMuscles() {
        val predominantMuscleGroup = viewModelCreateExercise.predominantMuscle.value
            ?: MuscleWorkGroup.UPPER_BODY
        val selectedMuscles = viewModelCreateExercise.exerciseMuscles.value ?: listOf()

        findNavController().navigate(
            CreateNewExerciseFragmentDirections
                .actionCreateNewExerciseFragmentToSelectExerciseMusclesFragment(
                    ExerciseMapper.run { predominantMuscleGroup.toMuscleWorkGroupInfo() },
                    selectedMuscles.map { ExerciseMapper.run { it.toMuscleExerciseInfo() } }.toTypedArray()
                )
        )
    }

    /**
     * Observers are registered first; the seek-bar setups then write default labels, and the
     * populate methods run last so stored ROM and RM values replace those defaults instead of
     * being overwritten by them.
     */
    private fun setUpUi() {
        observeExerciseTags()
        observeSelectedIcon()
        observeSelectedMuscles()
        observeSelectedMetrics()
        observerExerciseFavorite()
        observeMuscles()
        observeFormStatus()
        observeExerciseCreation()
        observeFormValidation()
        setUpNameTextField()
        setUpCommentTextField()
        setUpOnSeekBarChangeROM()
        setUpOnSeekBarChangeRM()
        setUpToolBarTitle()
        // Only one of these normally fills anything: populateDataToEdit acts on editFrom and
        // populateDataToCreate acts on createFrom.
        populateDataToEdit()
        populateDataToCreate()
        binding.constraintRootViewCreateExercise.hideKeyboardOnTap()
    }

    /**
     * Sets the label of the current navigation destination; the create title is set first and the
     * edit title second, so an exercise with both fields set ends up with the edit title.
     */
    private fun setUpToolBarTitle() {
        when (newExercise?.createFrom) {
            CreateFrom.TEMPLATE -> findNavController().currentDestination?.apply {
                label = getString(R.string.vitruve_cne_title)
            }
            CreateFrom.NEW -> findNavController().currentDestination?.apply {
                label = getString(R.string.vitruve_cne_title)
            }
            else -> {}
        }

        when (newExercise?.editFrom) {
            EditFrom.GENERIC -> findNavController().currentDestination?.apply {
                label = getString(R.string.vitruve_cne_edit_title)
            }
            EditFrom.TEMPLATE -> findNavController().currentDestination?.apply {
                label = getString(R.string.vitruve_cne_edit_title)
            }
            EditFrom.NEW -> findNavController().currentDestination?.apply {
                label = getString(R.string.vitruve_cne_edit_title)
            }
            else -> {}
        }
    }

    /**
     * Every text change goes to the view model, which publishes nameFormState; the observer in
     * observeFormValidation shows errors and refreshes the save item.
     */
    private fun setUpNameTextField() {
        binding.nameEdiTextViewCreateExercise.afterTextChanged {
            binding.nameEdiTextViewCreateExercise.setUpNoMultipleSpacesFilter()
            viewModelCreateExercise.nameStateChanged(binding.nameEdiTextViewCreateExercise.text.toString())
        }
    }

    /**
     * Only a non-empty comment is forwarded, so the view model keeps its last comment state after
     * the field is cleared; isDataValid accepts an empty field directly to allow for this.
     */
    private fun setUpCommentTextField() {
        binding.commentsTextViewCreateExercise.afterTextChanged {
            binding.commentsTextViewCreateExercise.setUpNoMultipleSpacesFilter()
            val text: Editable? = binding.commentsTextViewCreateExercise.text
            if (text.isNullOrEmpty().not()) {
                viewModelCreateExercise.commentStateChanged(text.toString())
            }
            updateButtonSaveState()
        }
    }

    /**
     * Called from the text listeners and from every name or comment validation update, so the save
     * item tracks both fields.
     */
    private fun updateButtonSaveState() {
        menuItemSave?.isEnabled = isDataValid()
    }

    /**
     * Valid only when the name state is Valid and the comment is either Valid or empty. For
     * example, a valid name and an empty comment enable save, while a valid name and an Error
     * comment state do not.
     */
    private fun isDataValid(): Boolean {
        return (viewModelCreateExercise.nameFormState.value is IntValueRangeFieldValidationState.Valid) &&
                (viewModelCreateExercise.commentFormState.value is IntValueRangeFieldValidationState.Valid ||
                        (binding.commentsTextViewCreateExercise.text.isNullOrEmpty()))
    }

    /**
     * Builds one checkable chip per tag, checked according to the tag's isClicked flag. The caller
     * removes old chips first, so the group holds only the latest list.
     */
    private fun setUpTags(vitruveTagList: List<VitruveTag>) {
        with(binding) {
            tagsChipGroupCreateExercise.clearCheck()
            vitruveTagList.plus(VitruveTag("+"))

            for (vitruveTag in vitruveTagList) {
                val chip = layoutInflater.inflate(
                    R.layout.exercise_tag_layout,
                    tagsChipGroupCreateExercise,
                    false
                ) as Chip
                chip.text = vitruveTag.tagName
                chip.isCheckable = true
                chip.isClickable = true
                chip.isChecked = vitruveTag.isClicked
                chip.textEndPadding = Utils.dpToPxF(DEFAULT_PADDING_TAG_TEXT)
                chip.textStartPadding = Utils.dpToPxF(DEFAULT_PADDING_TAG_TEXT)
                chip.isCheckedIconVisible = false
                chip.setChipStrokeColorResource(R.color.vitruve_purple_dark)
                chip.setTypeface(null, Typeface.BOLD)

                // A tag whose name is "+" becomes a non-checkable chip with wider padding that
                // opens the add-tag dialog.
                if (vitruveTag.tagName == "+") {
                    chip.isCheckable = false
                    chip.textEndPadding = Utils.dpToPxF(ADD_PADDING_TAG_TEXT)
                    chip.textStartPadding = Utils.dpToPxF(ADD_PADDING_TAG_TEXT)
                    chip.setOnClickListener {
                        editManuallyDialog()
                    }
                }

                // The click listener set here is the one the chip keeps: a "+" chip opens the
                // add-tag dialog, and any other chip reports its name and new checked state to the
                // view model.
                chip.setOnClickListener {
                    if (chip.text == "+") {
                        editManuallyDialog()
                    } else {
                        viewModelCreateExercise.selectedTag(
                            chip.text.toString(),
                            chip.isChecked
                        )
                    }
                }
                binding.tagsChipGroupCreateExercise.addView(chip)
            }
        }
    }

    /**
     * Logs the tag-creation event before handing the already formatted name to the view model.
     */
    private fun addTags(tagName: String) {
        sendCreateTagToAnalytics()
        viewModelCreateExercise.addTag(tagName)
    }

    private fun canAddTags() {
        viewModelCreateExercise.canAddTags()
    }

    /**
     * Shows the default ROM through convertAndFormat first; afterwards each user drag stores the
     * raw progress as equationROMValue and shows it converted, e.g. progress 35 is stored as 35.
     */
    private fun setUpOnSeekBarChangeROM() {
        binding.equationRomNumberTextViewCreateExercise.setText(
            viewModelCreateExercise.convertAndFormat(
                UnitWithValue.InputLength(DEFAULT_ROM_VALUE.toString()),
                true
            )
        )
        binding.equationRomSeekViewCreateExercise.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes, such as those made by the populate methods, are
                // ignored here; those methods set the stored value and label themselves.
                if (!fromUser)
                    return

                equationROMValue = progress
                binding.equationRomNumberTextViewCreateExercise.setText(
                    viewModelCreateExercise.convertAndFormat(
                        UnitWithValue.InputLength(progress.toString()),
                        true
                    )
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * The RM label starts from a string resource and not from convertAndFormat; only user drags go
     * through the conversion.
     */
    private fun setUpOnSeekBarChangeRM() {
        binding.equationRmNumberTextViewCreateExercise.setText(
            getString(R.string.vitruve_cne_default_value)
        )

        binding.equationRmSeekBarViewCreateExercise.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser)
                    return

                // Converts integer progress to the RM value, e.g. progress 50 becomes 0.5.
                equationRMValue = progress * FACTOR_VALUE_RM
                // Builds the BigDecimal from the string form, so 0.5 becomes the decimal 0.5
                // rather than the exact binary value of the double.
                binding.equationRmNumberTextViewCreateExercise.setText(
                    viewModelCreateExercise.convertAndFormat(
                        UnitWithValue.SISpeed(BigDecimal(equationRMValue.toString())),
                        true,
                        DEFAULT_DIGIT_VALUE,
                        DEFAULT_DIGIT_VALUE
                    )
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * The activity result is set to RESULT_OK before the dialog shows, so it is in place whichever
     * button is pressed. "Yes" clears the form and goes back, and "No" opens the exercise list and
     * finishes the activity.
     */
    private fun showExerciseCreatedDialog(message: String) {
        requireActivity().setResult(Activity.RESULT_OK, Intent())
        VitruveAlertDialogBuilder(requireContext())
            .setMessage(message)
            .setPositiveButton(R.string.vitruve_cne_dialog_button_yes) { dialog, _ ->
                dialog.dismiss()
                clearForm()
                requireActivity().onBackPressed()
            }
            .setNegativeButton(R.string.vitruve_cne_dialog_button_no) { dialog, _ ->
                dialog.dismiss()
                goToExerciseListActivity()
            }
            .show()
    }

    /**
     * Resets the view-model form state and empties the text fields, metric labels and seek-bar
     * positions.
     */
    private fun clearForm() {
        viewModelCreateExercise.clearForm()
        with(binding) {
            nameEdiTextViewCreateExercise.text.clear()
            commentsTextViewCreateExercise.text.clear()
            youtubeUrlTextViewCreateExercise.text.clear()
            equationXEditTextViewCreateExercise.text.clear()
            equationYEditTextViewCreateExercise.text.clear()
            mainMetricsListTextViewCreateExercise.setText("")
            secondaryMetricsListTextViewCreateExercise.setText("")
            equationRomSeekViewCreateExercise.progress = 0
            equationRmSeekBarViewCreateExercise.progress = 0
        }
    }

    /**
     * Hides the progress bar first, since the save checks show it before validation and the error
     * dialog comes after.
     */
    private fun showMessageDialog(message: String) {
        binding.loadingProgressBarExerciseDetail.hide()
        VitruveAlertDialogBuilder(requireContext())
            .setTitle(R.string.vitruve_cne_error_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.vitruve_exercise_template_dialog_button) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Opens the add-tag dialog with the shared editTagBinding view. Save turns the entered text
     * into a tag by removing all whitespace and uppercasing, e.g. " leg day " becomes "LEGDAY";
     * empty text only closes the dialog.
     */
    private fun editManuallyDialog() {
        val dialog = VitruveAlertDialogBuilder(requireActivity())
            .setView(editTagBinding.root)
            .setOnDismissListener {
                // The dismiss listener detaches the shared view from its dialog parent; an Android
                // view can have only one parent, so the next setView would otherwise fail with
                // IllegalStateException.
                it.cancel()
                (editTagBinding.root.parent as ViewGroup)
                    .removeView(editTagBinding.root)
            }
            .show()

        // Asks the view model whether more tags may be added, once when the dialog opens and again
        // after each added tag.
        canAddTags()

        with(editTagBinding) {
            cancelTextViewAddTagDialog.setOnClickListener {
                dialog.cancel()
            }

            saveTextViewAddTagDialog.setOnClickListener {
                val tagName= tagNameEditTextAddTagDialog.text.toString()
                if (tagName.isNotEmpty()){
                    val noBlanks = tagName.filterNot { it.isWhitespace() }
                    val tagNameFormat = noBlanks.uppercase()
                    addTags(tagNameFormat)

                    // Clears the field for the next dialog, since the same view is reused.
                    tagNameEditTextAddTagDialog.text = null
                    canAddTags()
                }
                dialog.cancel()
            }

            // A non-empty value is normalised the same way as on save before validation; an
            // emptied field is not forwarded, so the save button keeps the state from the last
            // non-empty text.
            tagNameEditTextAddTagDialog.afterTextChanged{
                if (tagNameEditTextAddTagDialog.text.isNullOrEmpty().not()){
                    tagNameEditTextAddTagDialog.setUpNoSpaceFilter()
                    viewModelCreateExercise.tagDialogStateChanged(
                        tagNameEditTextAddTagDialog.text?.toString()?.filterNot { it.isWhitespace() }?.uppercase())
                }
                saveTextViewAddTagDialog.isEnabled = viewModelCreateExercise.tagsDialogFormState.value is IntValueRangeFieldValidationState.Valid
            }
        }

        // Removes earlier observers first, because this method runs every time the dialog opens
        // and each run would otherwise add one more observer.
        viewModelCreateExercise.tagsDialogFormState.removeObservers(viewLifecycleOwner)
        viewModelCreateExercise.tagsDialogFormState.observe(viewLifecycleOwner) { formState ->
            when{
                formState is IntValueRangeFieldValidationState.Valid ->
                    editTagBinding.tagNameEditTextAddTagDialog
                        .setError(null)
                formState is IntValueRangeFieldValidationState.Error ->
                    editTagBinding.tagNameEditTextAddTagDialog
                        .setError(ResourcesCompat(requireContext()).getString(formState.errorMessage))
                formState is IntValueRangeFieldValidationState.ValueError ->
                    editTagBinding.tagNameEditTextAddTagDialog
                        .setError(
                            ResourcesCompat(requireContext()).getString(
                                formState.errorMessage,
                                formState.formattedMinimumValidValue,
                                formState.formattedMaximumValidValue))

            }
            // Keeps the dialog's save button in step with the latest validation state, whatever
            // triggered it.
            editTagBinding.saveTextViewAddTagDialog.isEnabled = viewModelCreateExercise.tagsDialogFormState.value is IntValueRangeFieldValidationState.Valid
        }
    }

    /**
     * Shows the localised muscle names joined with ", ", or a placeholder text when the list is
     * empty.
     */
    private fun setUpMuscleGroups(muscles: List<ExerciseMuscle>) {
        binding.muscleGroupsTextViewCreateExercise.setText(
            if (muscles.isNotEmpty()) {
                muscles.joinToString { muscle -> getString(muscle.name.getStringResourceId()) }
            } else getString(R.string.vitruve_no_muscle_groups)
        )
    }

    /**
     * The request is sent to the view model; success or failure comes back through
     * newExerciseResult, and validation messages through showErrorDialog.
     */
    private fun checkFormDataToSaveFromNew() {
        binding.loadingProgressBarExerciseDetail.show()

        val name = binding.nameEdiTextViewCreateExercise.text.toString()
        // Line breaks are removed from the comment, so "a\nb" is sent as "ab".
        val comments =
            Utils.toStringOrNull(binding.commentsTextViewCreateExercise.text.toString())?.replace(
                "\n", ""
            )
        val urlVideo = Utils.toStringOrNull(binding.youtubeUrlTextViewCreateExercise.text.toString())
        // The Y field supplies equationB and the X field supplies equationC, matching how the
        // populate methods write formula.b into Y and formula.c into X.
        val equationB = Utils.toStringOrNull(binding.equationYEditTextViewCreateExercise.text.toString())
        val equationC = Utils.toStringOrNull(binding.equationXEditTextViewCreateExercise.text.toString())

        viewModelCreateExercise.isFormDataReadyToCreate(
            name,
            comments,
            urlVideo,
            equationROMValue,
            equationRMValue,
            equationC,
            equationB
        )
    }

    /**
     * Same as the create-from-new check but without the name, which is locked in template mode,
     * and with the template's firebaseId added.
     */
    private fun checkFormDataToSaveFromTemplate() {
        binding.loadingProgressBarExerciseDetail.show()

        val comments =
            Utils.toStringOrNull(binding.commentsTextViewCreateExercise.text.toString())?.replace(
                "\n", ""
            )
        val urlVideo = Utils.toStringOrNull(binding.youtubeUrlTextViewCreateExercise.text.toString())
        val equationB = Utils.toStringOrNull(binding.equationYEditTextViewCreateExercise.text.toString())
        val equationC = Utils.toStringOrNull(binding.equationXEditTextViewCreateExercise.text.toString())
        val firebaseId = newExercise?.firebaseId ?: ""

        viewModelCreateExercise.isFormDataReadyFromTemplate(
            comments,
            urlVideo,
            equationROMValue,
            equationRMValue,
            equationC,
            equationB,
            firebaseId
        )
    }

    /**
     * Unlike the create paths, these texts are sent exactly as typed, including empty strings and
     * line breaks, together with the exercise's stored formulas and id.
     */
    private fun checkDataToEditCustomExercise() {
        binding.loadingProgressBarExerciseDetail.show()

        val name = binding.nameEdiTextViewCreateExercise.text.toString()
        val comments = binding.commentsTextViewCreateExercise.text.toString()
        val urlVideo = binding.youtubeUrlTextViewCreateExercise.text.toString()
        val equationB = binding.equationYEditTextViewCreateExercise.text.toString()
        val equationC = binding.equationXEditTextViewCreateExercise.text.toString()
        val formula = newExercise?.formulas ?: listOf()
        val firebaseId = newExercise?.firebaseId ?: ""

        viewModelCreateExercise.isDataReadyToEditCustomExercise(
            name,
            comments,
            urlVideo,
            equationROMValue,
            equationRMValue,
            equationC,
            equationB,
            formula,
            firebaseId
        )
    }

    /**
     * Sends the fixed uniqueName of ExerciseName.TEST along with the exercise's previous
     * uniqueName, followed by the same fields as the custom edit.
     */
    private fun checkDataToEditNoCustomExercise() {
        binding.loadingProgressBarExerciseDetail.show()

        val uniqueName = ExerciseName.TEST.uniqueName
        val oldUniqueName = newExercise?.uniqueName
        val name = binding.nameEdiTextViewCreateExercise.text.toString()
        val comments = binding.commentsTextViewCreateExercise.text.toString()
        val urlVideo = binding.youtubeUrlTextViewCreateExercise.text.toString()
        val equationB = binding.equationYEditTextViewCreateExercise.text.toString()
        val equationC = binding.equationXEditTextViewCreateExercise.text.toString()
        val formula = newExercise?.formulas ?: listOf()
        val firebaseId = newExercise?.firebaseId ?: ""

        viewModelCreateExercise.isDataReadyToEditNoCustomExercise(
            uniqueName,
            oldUniqueName,
            name,
            comments,
            urlVideo,
            equationROMValue,
            equationRMValue,
            equationC,
            equationB,
            formula,
            firebaseId
        )
    }

    /**
     * Fills the form for template creation: fields come from the template, ROM and RM from stored
     * values when present, and the name, muscle and tag areas are covered so they can't be
     * changed. For a new exercise it only makes sure tags are loaded.
     */
    @SuppressLint("CheckResult")
    private fun populateDataToCreate() {
        newExercise?.let { data ->
            when (data.createFrom) {
                CreateFrom.TEMPLATE -> {
                    // The display name is the localised string of the ExerciseName matching
                    // uniqueName when one matches, and otherwise the stored name.
                    val validName = data.name.let { name ->
                        val exerciseName =
                            ExerciseName.createFromExerciseUniqueName(data.uniqueName ?: "")
                        exerciseName?.let {
                            ResourcesCompat(requireContext()).getString(it.getStringResourceId())
                        } ?: name
                    }
                    // An empty name is shown as "-", and a null name leaves the field empty.
                    val shownName = validName?.ifEmpty { "-" }
                    binding.nameEdiTextViewCreateExercise.setText(shownName)

                    binding.youtubeUrlTextViewCreateExercise.setText(data.videoUrl)
                    binding.commentsTextViewCreateExercise.setText(data.comments)
                    // The seek bar is set to the default first, so an exercise with no stored ROM
                    // still starts at DEFAULT_ROM_VALUE.
                    binding.equationRomSeekViewCreateExercise.progress = DEFAULT_ROM_VALUE
                    data.rom?.let { rom ->
                        equationROMValue = rom
                        binding.equationRomSeekViewCreateExercise.progress = rom
                        binding.equationRomNumberTextViewCreateExercise.setText(
                            viewModelCreateExercise.convertAndFormat(
                                UnitWithValue.InputLength(rom.toString()),
                                true
                            )
                        )
                    }
                    // roundToInt rather than truncation keeps a quotient that lands just below a
                    // whole number, e.g. 28.9999, on step 29 instead of 28.
                    data.thresholdRM?.let { rm ->
                        equationRMValue = rm.toDouble()
                        binding.equationRmSeekBarViewCreateExercise.progress =
                            (rm / FACTOR_VALUE_RM).roundToInt()
                        binding.equationRmNumberTextViewCreateExercise.setText(
                            viewModelCreateExercise.convertAndFormat(
                                UnitWithValue.SISpeed(BigDecimal(rm.toString())),
                                true,
                                DEFAULT_DIGIT_VALUE,
                                DEFAULT_DIGIT_VALUE
                            )
                        )
                    }
                    data.formula?.b?.let { equationB ->
                        binding.equationYEditTextViewCreateExercise.setText(
                            viewModelCreateExercise.processValue(
                                equationB
                            )
                        )
                    }
                    data.formula?.c?.let { equationC ->
                        binding.equationXEditTextViewCreateExercise.setText(
                            viewModelCreateExercise.processValue(
                                equationC
                            )
                        )
                    }
                    // A view with a click listener, even an empty one, is clickable and takes the
                    // taps, so the overlays stop taps from reaching the name, muscle and tag views
                    // under them.
                    binding.changeExerciseIconCreateExercise.visibility = View.GONE
                    binding.disableNameViewCreateExercise.visibility = View.VISIBLE
                    binding.disableNameMuscleCreateExercise.visibility = View.VISIBLE
                    binding.disableTagsViewCreateExercise.visibility = View.VISIBLE
                    binding.disableNameViewCreateExercise.setOnClickListener { }
                    binding.disableNameMuscleCreateExercise.setOnClickListener { }
                    binding.disableTagsViewCreateExercise.setOnClickListener { }

                    // Template icons are loaded from imagePath directly, whereas the edit paths
                    // pass the path through getExerciseIcon first.
                    GlideApp.with(requireContext())
                        .load(
                            data.imagePath
                        )
                        .placeholder(R.drawable.ic_vitruve_v)
                        .circleCrop()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(binding.exerciseIconImageViewCreateExercise)

                    // Hands the template's tags, work group, muscles, formula and id to the view
                    // model; the muscle and tag observers then redraw from it.
                    viewModelCreateExercise.setFormFromTemplate(
                        data.vitruveTags,
                        data.predominantWorkGroup,
                        data.muscles,
                        data.formula,
                        data.firebaseId
                    )
                }
                // The progress bar shown here is hidden by observeExerciseTags when a tags result
                // is delivered, including a result already held by the view model.
                CreateFrom.NEW -> {
                    binding.loadingProgressBarExerciseDetail.show()
                    binding.equationRomSeekViewCreateExercise.progress = DEFAULT_ROM_VALUE
                    // Tags are requested only when the view model has no non-empty successful
                    // result yet.
                    val listTags = viewModelCreateExercise.getTagsResult.value?.successValueOrNull

                    if (listTags.isNullOrEmpty()) {
                        viewModelCreateExercise.getTags()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Fills the form from an existing exercise for editing. GENERIC and TEMPLATE lock the name,
     * muscles, tags and icon under overlays, while NEW leaves them editable and shows the stored
     * name as it is.
     */
    @SuppressLint("CheckResult")
    private fun populateDataToEdit() {
        newExercise?.let { data ->
            when (data.editFrom) {
                // The name is resolved like the template create path: a localised ExerciseName
                // when uniqueName matches, else the stored name, and "-" when empty.
                EditFrom.GENERIC -> {
                    val validName = data.name.let { name ->
                        val exerciseName =
                            ExerciseName.createFromExerciseUniqueName(data.uniqueName ?: "")
                        exerciseName?.let {
                            ResourcesCompat(requireContext()).getString(it.getStringResourceId())
                        } ?: name
                    }
                    val shownName = validName?.ifEmpty { "-" }
                    binding.nameEdiTextViewCreateExercise.setText(shownName)

                    binding.youtubeUrlTextViewCreateExercise.setText(data.videoUrl)
                    binding.commentsTextViewCreateExercise.setText(data.comments)
                    binding.equationRomSeekViewCreateExercise.progress =
                        DEFAULT_ROM_VALUE

                    data.rom?.let { rom ->
                        equationROMValue = rom
                        binding.equationRomSeekViewCreateExercise.progress = rom
                        binding.equationRomNumberTextViewCreateExercise.setText(
                            viewModelCreateExercise.convertAndFormat(
                                UnitWithValue.InputLength(rom.toString()),
                                true
                            )
                        )
                    }
                    data.thresholdRM?.let { rm ->
                        equationRMValue = rm.toDouble()
                        binding.equationRmSeekBarViewCreateExercise.progress =
                            (rm / FACTOR_VALUE_RM).roundToInt()
                        binding.equationRmNumberTextViewCreateExercise.setText(
                            viewModelCreateExercise.convertAndFormat(
                                UnitWithValue.SISpeed(BigDecimal(rm.toString())),
                                true,
                                DEFAULT_DIGIT_VALUE,
                                DEFAULT_DIGIT_VALUE
                            )
                        )
                    }
                    data.formula?.b?.let { equationB ->
                        binding.equationYEditTextViewCreateExercise.setText(
                            viewModelCreateExercise.processValue(
                                equationB
                            )
                        )
                    }
                    data.formula?.c?.let { equationC ->
                        binding.equationXEditTextViewCreateExercise.setText(
                            viewModelCreateExercise.processValue(
                                equationC
                            )
                        )
                    }
                    binding.changeExerciseIconCreateExercise.visibility = View.GONE
                    binding.disableNameViewCreateExercise.visibility = View.VISIBLE
                    binding.disableNameMuscleCreateExercise.visibility = View.VISIBLE
                    binding.disableTagsViewCreateExercise.visibility = View.VISIBLE
                    binding.disableNameViewCreateExercise.setOnClickListener { }
                    binding.disableNameMuscleCreateExercise.setOnClickListener { }
                    binding.disableTagsViewCreateExercise.setOnClickListener { }

                    // An exercise with no image path shows the default icon and does not go
                    // through Glide.
                    if (data.imagePath.isNullOrEmpty()) {
                        binding.exerciseIconImageViewCreateExercise.setImageResource(R.drawable.ic_vitruve_v)
                    } else {
                        GlideApp.with(requireContext())
                            .load(viewModelCreateExercise.getExerciseIcon(data.imagePath))
                            .placeholder(R.drawable.ic_vitruve_v)
                            .circleCrop()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(binding.exerciseIconImageViewCreateExercise)
                    }

                    // Stays visible until the view model publishes a tags result, which
                    // observeExerciseTags hides it for.
                    binding.loadingProgressBarExerciseDetail.show()

                    // Unlike the template create path, this also passes the custom tags and the
                    // favourite flag, so the star reflects the stored exercise.
                    viewModelCreateExercise.setFormFromDetails(
                        data.customTags,
                        data.vitruveTags,
                        data.predominantWorkGroup,
                        data.muscles,
                        data.formula,
                        data.firebaseId,
                        data.isFavourite
                    )
                }
                // Same filling as GENERIC, including locked name, muscle and tag areas.
                EditFrom.TEMPLATE -> {
                    val validName = data.name.let { name ->
                        val exerciseName =
                            ExerciseName.createFromExerciseUniqueName(data.uniqueName ?: "")
                        exerciseName?.let {
                            ResourcesCompat(requireContext()).getString(it.getStringResourceId())
                        } ?: name
                    }
                    val shownName = validName?.ifEmpty { "-" }
                    binding.nameEdiTextViewCreateExercise.setText(shownName)

                    binding.youtubeUrlTextViewCreateExercise.setText(data.videoUrl)
                    binding.commentsTextViewCreateExercise.setText(data.comments)
                    binding.equationRomSeekViewCreateExercise.progress = DEFAULT_ROM_VALUE
                    data.rom?.let { rom ->
                        equationROMValue = rom
                        binding.equationRomSeekViewCreateExercise.progress = rom
                        binding.equationRomNumberTextViewCreateExercise.setText(
                            viewModelCreateExercise.convertAndFormat(
                                UnitWithValue.InputLength(rom.toString()),
                                true
                            )
                        )
                    }
                    data.thresholdRM?.let { rm ->
                        equationRMValue = rm.toDouble()
                        binding.equationRmSeekBarViewCreateExercise.progress =
                            (rm / FACTOR_VALUE_RM).roundToInt()
                        binding.equationRmNumberTextViewCreateExercise.setText(
                            viewModelCreateExercise.convertAndFormat(
                                UnitWithValue.SISpeed(BigDecimal(rm.toString())),
                                true,
                                DEFAULT_DIGIT_VALUE,
                                DEFAULT_DIGIT_VALUE
                            )
                        )
                    }
                    data.formula?.b?.let { equationB ->
                        binding.equationYEditTextViewCreateExercise.setText(
                            viewModelCreateExercise.processValue(
                                equationB
                            )
                        )
                    }
                    data.formula?.c?.let { equationC ->
                        binding.equationXEditTextViewCreateExercise.setText(
                            viewModelCreateExercise.processValue(
                                equationC
                            )
                        )
                    }
                    binding.changeExerciseIconCreateExercise.visibility = View.GONE
                    binding.disableNameViewCreateExercise.visibility = View.VISIBLE
                    binding.disableNameMuscleCreateExercise.visibility = View.VISIBLE
                    binding.disableTagsViewCreateExercise.visibility = View.VISIBLE
                    binding.disableNameViewCreateExercise.setOnClickListener { }
                    binding.disableNameMuscleCreateExercise.setOnClickListener { }
                    binding.disableTagsViewCreateExercise.setOnClickListener { }

                    if (data.imagePath.isNullOrEmpty()) {
                        binding.exerciseIconImageViewCreateExercise.setImageResource(R.drawable.ic_vitruve_v)
                    } else {
                        GlideApp.with(requireContext())
                            .load(viewModelCreateExercise.getExerciseIcon(data.imagePath))
                            .placeholder(R.drawable.ic_vitruve_v)
                            .circleCrop()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(binding.exerciseIconImageViewCreateExercise)
                    }

                    binding.loadingProgressBarExerciseDetail.show()

                    viewModelCreateExercise.setFormFromDetails(
                        data.customTags,
                        data.vitruveTags,
                        data.predominantWorkGroup,
                        data.muscles,
                        data.formula,
                        data.firebaseId,
                        data.isFavourite
                    )
                }
                // For a custom exercise the name is shown exactly as stored, with no ExerciseName
                // lookup and no "-" placeholder, and no overlay is shown, so the icon button and
                // fields stay usable.
                EditFrom.NEW -> {
                    binding.nameEdiTextViewCreateExercise.setText(data.name)

                    binding.youtubeUrlTextViewCreateExercise.setText(data.videoUrl)
                    binding.commentsTextViewCreateExercise.setText(data.comments)
                    binding.equationRomSeekViewCreateExercise.progress = DEFAULT_ROM_VALUE
                    data.rom?.let { rom ->
                        equationROMValue = rom
                        binding.equationRomSeekViewCreateExercise.progress = rom
                        binding.equationRomNumberTextViewCreateExercise.setText(
                            viewModelCreateExercise.convertAndFormat(
                                UnitWithValue.InputLength(rom.toString()),
                                true
                            )
                        )
                    }
                    data.thresholdRM?.let { rm ->
                        equationRMValue = rm.toDouble()
                        binding.equationRmSeekBarViewCreateExercise.progress =
                            (rm / FACTOR_VALUE_RM).roundToInt()
                        binding.equationRmNumberTextViewCreateExercise.setText(
                            viewModelCreateExercise.convertAndFormat(
                                UnitWithValue.SISpeed(BigDecimal(rm.toString())),
                                true,
                                DEFAULT_DIGIT_VALUE,
                                DEFAULT_DIGIT_VALUE
                            )
                        )
                    }
                    data.formula?.b?.let { equationB ->
                        binding.equationYEditTextViewCreateExercise.setText(
                            viewModelCreateExercise.processValue(
                                equationB
                            )
                        )
                    }
                    data.formula?.c?.let { equationC ->
                        binding.equationXEditTextViewCreateExercise.setText(
                            viewModelCreateExercise.processValue(
                                equationC
                            )
                        )
                    }

                    //Add icon
                    if (data.imagePath.isNullOrEmpty()) {
                        binding.exerciseIconImageViewCreateExercise.setImageResource(R.drawable.ic_vitruve_v)
                    } else {
                        GlideApp.with(requireContext())
                            .load(viewModelCreateExercise.getExerciseIcon(data.imagePath))
                            .placeholder(R.drawable.ic_vitruve_v)
                            .circleCrop()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(binding.exerciseIconImageViewCreateExercise)
                    }

                    binding.loadingProgressBarExerciseDetail.show()

                    viewModelCreateExercise.setFormFromDetails(
                        data.customTags,
                        data.vitruveTags,
                        data.predominantWorkGroup,
                        data.muscles,
                        data.formula,
                        data.firebaseId,
                        data.isFavourite
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Each result rebuilds the chip group from scratch and hides the progress bar; a null result
     * is ignored after that, and an error is shown through showError.
     */
    private fun observeExerciseTags() {
        viewModelCreateExercise.getTagsResult.observe(viewLifecycleOwner) { event ->
            binding.tagsChipGroupCreateExercise.removeAllViews()
            binding.loadingProgressBarExerciseDetail.hide()
            when (event) {
                null -> return@observe
                is ResultWithError.Success -> {
                    setUpTags(event.successValue)
                }
                is ResultWithError.Error -> {
                    showError(event.errorValue)
                }
            }
        }
    }

    /**
     * Redraws the icon whenever a path appears under this key in the current back stack entry's
     * saved state; the fragment keeps no copy of the path itself.
     */
    private fun observeSelectedIcon() {
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<String>(
            "SELECT_ICON_EXERCISE_KEY"
        )
            ?.observe(
                viewLifecycleOwner
            ) { iconPath ->
                GlideApp.with(requireContext())
                    .load(viewModelCreateExercise.getExerciseIcon(iconPath))
                    .placeholder(R.drawable.ic_vitruve_v)
                    .circleCrop()
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(binding.exerciseIconImageViewCreateExercise)
            }
    }

    /**
     * Shows a yellow filled star when the exercise is a favourite and a grey outline star
     * otherwise.
     */
    private fun observerExerciseFavorite() {
        viewModelCreateExercise.isFavorite.observe(viewLifecycleOwner) { isStarClicked ->
            if (isStarClicked) {
                binding.nameImageTextViewCreateExercise.setImageDrawable(
                    ResourcesCompat(
                        requireContext()
                    ).getDrawable(
                        R.drawable.ic_baseline_star_24
                    )
                )
                binding.nameImageTextViewCreateExercise.setColorFilter(
                    ResourcesCompat(
                        requireContext()
                    ).getColor(
                        R.color.yellow
                    ), android.graphics.PorterDuff.Mode.SRC_IN
                )
            } else {
                binding.nameImageTextViewCreateExercise.setImageDrawable(
                    ResourcesCompat(requireContext()).getDrawable(
                        R.drawable.ic_baseline_star_border_24
                    )
                )
                binding.nameImageTextViewCreateExercise.setColorFilter(
                    ResourcesCompat(
                        requireContext()
                    ).getColor(
                        R.color.gray_4
                    ), android.graphics.PorterDuff.Mode.SRC_IN
                )
            }
        }
    }

    /**
     * An empty muscle list coming back clears the view model's selection and shows a message, so
     * the form never keeps an empty set silently; a non-empty list replaces the selection.
     */
    private fun observeSelectedMuscles() {
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<List<ExerciseMuscleInfo>>(
            "SELECTED_EXERCISE_MUSCLES_KEY"
        )?.observe(viewLifecycleOwner) { muscles ->
            if (muscles.isEmpty()) {
                viewModelCreateExercise.clearSelectedMuscles()
                showMessageDialog(getString(R.string.vitruve_cne_missing_muscle_dialog))
            } else
                viewModelCreateExercise.setSelectedMuscles(muscles)
        }

        // The predominant group chosen on the muscle step is forwarded to the view model as it
        // arrives.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<MuscleWorkGroupInfo>(
            "SELECTED_PREDOMINANT_MUSCLE_EXERCISE_KEY"
        )?.observe(viewLifecycleOwner) { muscleWorkInfo ->
            viewModelCreateExercise.setSelectedPredominantMuscleGroup(muscleWorkInfo)
        }
    }

    /**
     * Each key replaces one of the two lists and redraws both labels; the last call shows the
     * defaults before any result arrives.
     */
    private fun observeSelectedMetrics() {
        getBackStackData<List<TrainingMetric>>("SELECTED_MAIN_METRIC_EXERCISE_KEY") {
            mainMetrics = it
            setUpMetrics()
        }
        getBackStackData<List<TrainingMetric>>("SELECTED_SECONDARY_METRIC_EXERCISE_KEY") {
            secondaryMetrics = it
            setUpMetrics()
        }
        setUpMetrics()
    }

    /**
     * Labels are the metrics' localised names joined with ", ", e.g. the default secondary list
     * shows three names.
     */
    private fun setUpMetrics() {
        binding.mainMetricsListTextViewCreateExercise.text =
            mainMetrics.joinToString { getString(it.stringResourceId) }
        binding.secondaryMetricsListTextViewCreateExercise.text =
            secondaryMetrics.joinToString { getString(it.stringResourceId) }
    }

    private fun observeMuscles() {
        viewModelCreateExercise.exerciseMuscles.observe(
            viewLifecycleOwner
        ) { setUpMuscleGroups(it) }
    }

    /**
     * SingleEventObserver delivers each error message once; a null message resource is ignored.
     */
    private fun observeFormStatus() {
        viewModelCreateExercise.showErrorDialog.observe(viewLifecycleOwner, SingleEventObserver {
            it?.let { message ->
                showMessageDialog(getString(message))
            }
        })
    }

    /**
     * A save result hides the progress bar. On success the create modes show the "created" dialog
     * and log analytics, and the edit modes log analytics and open the exercise list; on failure
     * the error is shown.
     */
    private fun observeExerciseCreation() {
        viewModelCreateExercise.newExerciseResult.observe(viewLifecycleOwner) { event ->
            binding.loadingProgressBarExerciseDetail.hide()
            when (event) {
                null -> return@observe
                is ResultWithError.Success -> {
                    // Checked independently of editFrom below, so an exercise with both set would
                    // show the dialog and also leave for the exercise list.
                    when (newExercise?.createFrom) {
                        CreateFrom.TEMPLATE -> {
                            showExerciseCreatedDialog(getString(R.string.vitruve_cne_create_exercise_success_message))
                            newExercise?.run {
                                sendExerciseCreateFromTemplateToAnalytics()
                            }
                        }
                        CreateFrom.NEW -> {
                            showExerciseCreatedDialog(getString(R.string.vitruve_cne_create_exercise_success_message))
                            newExercise?.run {
                                // Analytics values fall back when data is missing: tags and
                                // muscles become an empty string, the icon becomes "Default" and
                                // the work group an empty string.
                                val tags = vitruveTags?.joinToString() ?: ""
                                val icon = uniqueName ?: "Default"
                                val workGroup = predominantWorkGroup?.rawValue ?: ""
                                val muscles = muscles?.joinToString() ?: ""
                                sendExerciseCreateFromCustomToAnalytics(tags, icon, workGroup, muscles)
                            }
                        }
                    else -> {}
                    }

                    when (newExercise?.editFrom) {
                        EditFrom.GENERIC -> {
                            sendExerciseEditTemplateToAnalytics()
                            goToExerciseListActivity()
                        }
                        EditFrom.TEMPLATE -> {
                            sendExerciseEditTemplateToAnalytics()
                            goToExerciseListActivity()
                        }
                        EditFrom.NEW -> {
                            sendExerciseEditCustomToAnalytics()
                            goToExerciseListActivity()
                        }
                        else -> {}
                    }
                }
                is ResultWithError.Error -> {
                    showError(event.errorValue)
                }
            }
        }
    }

    /**
     * Maps each validation state to the field's error text, with ValueError filling in the
     * formatted minimum and maximum, and then refreshes the save item.
     */
    private fun observeFormValidation() {
        viewModelCreateExercise.nameFormState.observe(viewLifecycleOwner) {
            when {
                it is IntValueRangeFieldValidationState.Valid -> {
                    binding.nameEdiTextViewCreateExercise.setError(null)
                }
                it is IntValueRangeFieldValidationState.Error -> {
                    binding.nameEdiTextViewCreateExercise
                        .setError(
                            ResourcesCompat(
                                requireContext()
                            ).getString(it.errorMessage)
                        )
                }
                it is IntValueRangeFieldValidationState.ValueError -> {
                    binding.nameEdiTextViewCreateExercise
                        .setError(
                            ResourcesCompat(requireContext()).getString(
                                it.errorMessage,
                                it.formattedMinimumValidValue,
                                it.formattedMaximumValidValue
                            )
                        )
                }
            }
            updateButtonSaveState()
        }
        // Same mapping for the comment field; together with the name observer it keeps the save
        // item in step with both validations.
        viewModelCreateExercise.commentFormState.observe(viewLifecycleOwner) {
            when {
                it is IntValueRangeFieldValidationState.Valid -> {
                    binding.commentsTextViewCreateExercise.setError(null)
                }
                it is IntValueRangeFieldValidationState.Error -> {
                    binding.commentsTextViewCreateExercise
                        .setError(
                            ResourcesCompat(
                                requireContext()
                            ).getString(it.errorMessage)
                        )
                }
                it is IntValueRangeFieldValidationState.ValueError -> {
                    binding.commentsTextViewCreateExercise
                        .setError(
                            ResourcesCompat(requireContext()).getString(
                                it.errorMessage,
                                it.formattedMinimumValidValue,
                                it.formattedMaximumValidValue
                            )
                        )
                }
            }
            updateButtonSaveState()
        }
    }

    /**
     * Logs the custom-creation event with the four values already turned into strings by the
     * caller.
     */
    private fun sendExerciseCreateFromCustomToAnalytics(vitruveTags: String, icon: String, workGroup: String, muscles: String) {
        val params = Bundle().apply {
            putString("vitruveTags", vitruveTags)
            putString("icon", icon)
            putString("workGroup", workGroup)
            putString("muscles", muscles)
        }
        (activity as VitruveActivity).firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EXERCISE_CREATE_FROM_CUSTOM.title,params)
    }

    /**
     * Logs the template-creation event with a null parameter bundle.
     */
    private fun sendExerciseCreateFromTemplateToAnalytics() {
        (activity as VitruveActivity).firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EXERCISE_CREATE_FROM_TEMPLATE.title, null)
    }

    /**
     * Logs the template-edit event with an empty bundle; observeExerciseCreation uses it for both
     * GENERIC and TEMPLATE edits.
     */
    private fun sendExerciseEditTemplateToAnalytics() {
        val params = Bundle().apply {
        }
        (activity as VitruveActivity).firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EXERCISE_EDIT_TEMPLATE.title, params)
    }

    private fun sendExerciseEditCustomToAnalytics() {
        val params = Bundle().apply {
        }
        (activity as VitruveActivity).firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EXERCISE_EDIT_CUSTOM.title, params)
    }

    /**
     * Logs the tag-creation event with an empty bundle; addTags calls it for each tag saved from
     * the dialog.
     */
    private fun sendCreateTagToAnalytics() {
        val params = Bundle().apply {
        }
        (activity as VitruveActivity).firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.CREATE_TAG.title, params)
    }
}
