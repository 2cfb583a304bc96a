/*
 * Shows and edits one user's training preferences (feedback, fatigue thresholds, eccentric
 * repetitions, range of motion and one-rep-max filters, velocity zones and metrics) for the
 * exercise passed in the launching intent. Most settings are read from and written straight to
 * AppPreferencesFactory under the current user id, and each change refreshes the matching summary
 * text and the fatigue warning. Range of motion and one-rep-max edits instead go through
 * TrainingSettingsViewModel, whose observed results copy the new value into the intent's exercise
 * object. setUpUi must run before any user action so that the lateinit adapters and all listeners
 * exist. On close, that exercise object is returned to the caller under UPDATED_EXERCISE.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.fatigue.FatigueBetweenSettings
import fit.vitruve.vitruve.data.models.fatigue.FatigueSettings
import fit.vitruve.vitruve.data.models.feedbackOptions.FeedbackOption
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.LayoutTrainingSettingsFatigueDialogBinding
import fit.vitruve.vitruve.databinding.LayoutTrainingSettingsFeedbackDialogBinding
import fit.vitruve.vitruve.databinding.ActivityTrainingSettingsBinding
import fit.vitruve.vitruve.databinding.LayoutFilterBinding
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.analytics.FatigueType
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.localizedCaseInsensitiveCompare
import fit.vitruve.vitruve.presentation.utils.extensions.reloadingData
import fit.vitruve.vitruve.presentation.utils.extensions.setUpForDecimalNumbersInput
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.FatigueCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.OneRepMaximumCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.RangeOfMotionCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.exercisesFilter.BaseExercisesListItem
import fit.vitruve.vitruve.presentation.views.exercisesFilter.ExercisesOneRmFilterListAdapter
import fit.vitruve.vitruve.presentation.views.exercisesFilter.ExercisesRomFilterListAdapter
import fit.vitruve.vitruve.presentation.views.exercisesFilter.VitruveFilterListAdapter
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListViewModel
import fit.vitruve.vitruve.presentation.views.metricsSettings.MetricsConfigurationActivity
import fit.vitruve.vitruve.presentation.views.velocityZonesSettings.VelocityZonesConfigurationActivity
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Screen that owns the settings views, the shared filter dialog layout and the two activity-result
 * launchers, and returns the possibly changed exercise to its caller when closed.
 */
class TrainingSettingsActivity : VitruveActivity() {

    private val binding by lazy { ActivityTrainingSettingsBinding.inflate(layoutInflater) }
    /**
     * A single filter layout is inflated once and reused by both the ROM and the 1RM dialogs, so
     * each dialog reassigns its adapter, title, unit and buttons before showing, and detaches the
     * layout again when dismissed.
     */
    private val filterListBinding by lazy { LayoutFilterBinding.inflate(layoutInflater) }

    /**
     * Parsed lazily from the launching intent; the exercise inside it is mutated in place by the
     * update observers and is the object returned in finishActivityWithResult.
     */
    private val intentData by lazy { TrainingSettingsActivityIntent.Data(intent) }
    private val exercise get() = intentData.exercise
    /**
     * Assigned in setUpExercisesList, which setUpUi runs before any observer or click listener can
     * use them; touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var exercisesRomFilterListAdapter: ExercisesRomFilterListAdapter
    private lateinit var exercisesOneRmFilterListAdapter: ExercisesOneRmFilterListAdapter

    internal val trainingSettingsViewModel: TrainingSettingsViewModel by injectedViewModels()

    private val exerciseListViewModel: ExercisesListViewModel by injectedViewModels()

    private val currentUserId get() = sessionData.user.id
    /**
     * Comes from the launching intent, not from preferences, and decides which warning dialog the
     * eccentric switch shows.
     */
    private val hasEccentricRepetitions get() = intentData.hasEccentricRepetitions

    /**
     * The launcher is registered as a field initializer, because result launchers have to be
     * registered before the activity is started.
     */
    private val velocityZonesLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The summary and the fatigue warning are refreshed when the zones screen returns
            // RESULT_OK. Otherwise the switch is reset to the stored zones.
            if (it.resultCode == RESULT_OK) {
                setUpVelocityZonesSwitchInfo()
                updateFatigueWarning()
            } else {
                setUpVelocityZonesSwitchInfo()
            }
        }
    /**
     * The metrics summary is rebuilt only when the metrics screen reports RESULT_OK; any other
     * result leaves the shown text unchanged.
     */
    private val metricsConfigurationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                updateMetricsConfiguration()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The action bar is hidden because the layout provides its own close button, and the
        // status bar is painted white to match the screen.
        supportActionBar?.hide()
        window.statusBarColor = ResourcesCompat(this).getColor(R.color.white)
        setUpUi()
    }

    /**
     * While an ROM or 1RM update is in progress the progress bar is showing, and leaving is
     * refused with a snackbar so that the observers can still copy the saved value into the
     * exercise before it is returned.
     */
    override fun onBackPressed() {
        if (binding.loadingProgressBarSettingsUpdate.isShowing) {
            showSnackbar(binding.root, R.string.vitruve_loading_please_wait)
        } else {
            finishActivityWithResult()
        }
    }

    /**
     * The home item is routed through onBackPressed so it obeys the same loading check and result
     * handling, while the superclass result is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // respond to the back button in the action bar
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts the exercise fetch first, then wires every section; the order inside the block
     * matters because the adapters are created before the observers that fill them are registered.
     */
    private fun setUpUi() {
        // Fetches exercises without the cache and without deleted or invalid ones; the result is
        // handled by the observer registered at the end of this method.
        fetchExercises(false, false)
        // onCreate already runs on the main thread, so runOnUiThread executes the block
        // immediately rather than posting it.
        runOnUiThread {
            setUpExercisesList()

            setUpCloseAction()

            // Setup feedback
            setUpFeedbackViewHolderAction()
            // The feedback summary is shown at start only when feedback is enabled for the user.
            updateSelectedFeedbackOptionTextView(AppPreferencesFactory.create(this).useFeedbackForUser(currentUserId))

            setUpFatigueViewHolderAction()
            setUpFatigue()
            setUpFatigueSwitchAction()
            setUpFatigueWarningAction()

            // Setup eccentric repetitions
            setUpEccentricRepetitions()
            setUpShowEccentricRepsSwitchAction()

            // Setup ROM
            setUpRangeOfMotionROMFilterViewHolderAction()
            setUpRangeOfMotionROMFilterMoreInfoButtonAction()

            // Setup 1 RM
            setUpOneRepetitionMaximum1RMInfo()
            setUpOneRepetitionMaximum1RMViewHolderAction()
            setUpOneRepetitionMaximum1RMMoreInfoButtonAction()

            // Setup velocity zones
            setUpVelocityZonesSwitchInfo()
            setUpVelocityZonesViewHolderClick()

            // Setup Metrics
            setUpMetricsViewHolderClick()

            // Setup velocity zones switch
            setUpVelocityZonesSwitchAction()

            // Others
            observeUpdateRangeOfMotion()
            observeUpdateOneRepetitionMaximum()
            observeExercisesFetch()
        }
    }

    /**
     * Both filter adapters come from the dependency injector; they must exist before loadExercises
     * fills them or a filter dialog opens.
     */
    private fun setUpExercisesList() {
        exercisesRomFilterListAdapter = getInjected<ExercisesRomFilterListAdapter>()
        exercisesOneRmFilterListAdapter = getInjected<ExercisesOneRmFilterListAdapter>()
    }

    /**
     * Each non-null result either shows the error or fills both filter adapters; in both cases the
     * dialog spinner is hidden and the idling resource is marked idle, while null values are
     * ignored.
     */
    private fun observeExercisesFetch() {
        exerciseListViewModel.userExercisesResult.observe(this) { result ->
            result?.let {
                when (it) {
                    is ResultWithError.Error -> showError(it.errorValue)
                    is ResultWithError.Success -> {
                        val exercises = it.successValue
                        loadExercises(exercises)
                    }
                }
                filterListBinding.progressBarFilter.hide()
                VitruveIdlingResource.setIdle(true)
            }
        }
    }

    /**
     * With shouldShowDeletedOrInvalidExercises true all user exercises are requested, otherwise
     * only the regular list; both paths report back through userExercisesResult.
     */
    private fun fetchExercises(
        useCachedExercises: Boolean,
        shouldShowDeletedOrInvalidExercises: Boolean
    ) {
        if (shouldShowDeletedOrInvalidExercises) {
            exerciseListViewModel.getAllUserExercises(useCachedExercises)
        } else {
            exerciseListViewModel.getUserExercises(useCachedExercises)
        }
    }

    private fun setUpCloseAction() {
        binding.closeImageViewTrainingSettings.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setUpFeedbackViewHolderAction() {
        binding.feedbackViewHolderLinearLayoutTrainingSettings.setOnClickListener {
            showFeedbackSettingsDialog()
        }
    }

    private fun setUpFatigueViewHolderAction() {
        binding.fatigueViewHolderLinearLayoutTrainingSettings.setOnClickListener {
            showFatigueSettingsDialog()
        }
    }

    /**
     * The switch mirrors whether any fatigue settings are stored, and jumpDrawablesToCurrentState
     * snaps it to that state without the toggle animation.
     */
    private fun setUpFatigue() {
        val appPreferences = AppPreferencesFactory.create(this)
        val fatigueSettings = appPreferences.fatigueSettingsForUser(currentUserId)
        binding.fatigueSwitchTrainingSettings.isChecked = fatigueSettings != null
        binding.fatigueSwitchTrainingSettings.jumpDrawablesToCurrentState()

        updateFatigueInfo()

        binding.fatigueMoreInfoButtonTrainingSettings.setOnClickListener {
            Intent(
                this@TrainingSettingsActivity,
                FatigueCarouselTutorialActivity::class.java
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(this)
            }
        }

        updateFatigueWarning()
    }

    /**
     * The warning button is visible only when an intra-set fatigue percentage is stored and
     * velocity zones are also configured; any other combination hides it.
     */
    private fun updateFatigueWarning() {
        val fatigueSettings =
            AppPreferencesFactory.create(this).fatigueSettingsForUser(currentUserId)
        if (fatigueSettings?.fatigueIntraPercentage != null &&
            AppPreferencesFactory.create(this).velocityZones(currentUserId) != null
        ) {
            binding.warningFatigueButtonTrainingSettings.visibility = View.VISIBLE
        } else {
            binding.warningFatigueButtonTrainingSettings.visibility = View.GONE
        }
    }

    private fun setUpFatigueSwitchAction() {
        // The isPressed check limits this handler to real taps, so code that sets isChecked
        // elsewhere (for example the fatigue dialog's cancel listener) does not reopen the dialog
        // or clear the settings.
        binding.fatigueSwitchTrainingSettings.setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                if (isChecked) {
                    // Turning the switch on saves nothing by itself; the dialog's cancel listener
                    // turns the switch back off if no settings were stored when it closes.
                    showFatigueSettingsDialog()
                } else {
                    sendFatigueSwitchToAnalytics(false)
                    // Turning the switch off removes all stored fatigue settings for the user at
                    // once, both intra and between.
                    AppPreferencesFactory.create(this)
                        .setFatigueSettingsForUser(currentUserId, null)
                }
                // Runs right after the dialog opens, before anything is saved; the dialog's
                // dismiss listener calls it again once the user is done.
                updateFatigueWarning()
            }
        }
    }

    private fun setUpFatigueWarningAction() {
        binding.warningFatigueButtonTrainingSettings.setOnClickListener {
            VitruveAlertDialogBuilder(this)
                .setIcon(R.drawable.ic_baseline_warning_24)
                .setTitle(R.string.vitruve_attention)
                .setMessage(R.string.vitruve_fatigue_warning)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
        }
    }

    /**
     * Opens the shared filter layout as a full-screen ROM dialog over the exercises already loaded
     * into the ROM adapter.
     */
    private fun setUpRangeOfMotionROMFilterViewHolderAction() {
        binding.rangeOfMotionViewHolderRelativeLayoutTrainingSettings.setOnClickListener {
            filterListBinding.root.removeView(filterListBinding.root)
            // The layout manager and adapter are set on every open because the 1RM dialog may have
            // replaced them on the shared recycler view.
            filterListBinding.exerciseListRecyclerViewFilter.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            filterListBinding.exerciseListRecyclerViewFilter.adapter = exercisesRomFilterListAdapter

            filterListBinding.titleTrainingFilter.text =
                ResourcesCompat(this).getString(R.string.vitruve_rom_filter)

            val builder =
                MaterialAlertDialogBuilder(this, R.style.Theme_Vitruve_FullsScreenDialog)
                    .setView(filterListBinding.root)
                    .setOnDismissListener {
                        // performClick runs whatever cancel listener is current, so every
                        // dismissal, including the one caused by saving, resets the adapter's
                        // pending changes and logs the cancel event.
                        filterListBinding.cancelButtonRomFilter.performClick()
                        (filterListBinding.root.parent as ViewGroup).removeView(filterListBinding.root)
                    }
            val dialog = builder.show()
            dialog.window?.setBackgroundDrawableResource(R.drawable.fullscreen_dialog_bg)

            // The spinner stays visible until the exercise fetch observer fills the adapters and
            // hides it.
            if (exercisesOneRmFilterListAdapter.isEmpty()) {
                filterListBinding.progressBarFilter.show()
            } else {
                filterListBinding.progressBarFilter.hide()
            }

            val systemOfMeasurement = sessionData.user.preferredSystemOfMeasurement
            // Only the unit label changes with the user's preferred system: IMPERIAL shows ft and
            // METRIC shows cm.
            val romUnit = when (systemOfMeasurement) {
                SystemOfMeasurement.IMPERIAL -> "ft"
                SystemOfMeasurement.METRIC -> "cm"
            }
            filterListBinding.unitTextViewFilter.text =
                ResourcesCompat(this)
                    .getString(
                        R.string.vitruve_range_of_motion_short_with_unit_single_line,
                        romUnit
                    )
            filterListBinding.cancelButtonRomFilter.setOnClickListener {
                exercisesRomFilterListAdapter.resetChanges()
                sendCancelRomRecordToAnalytics()
                dialog.cancel()
            }
            // Pending edits are applied in the adapter first, then only the changed items are sent
            // to the view model while the loading bar blocks closing the screen.
            filterListBinding.saveButtonFilter.setOnClickListener {
                exercisesRomFilterListAdapter.applyChanges()
                updateRangeOfMotionFilter(exercisesRomFilterListAdapter.changedExerciseItems())
                dialog.cancel()
            }
        }
    }

    /**
     * Both adapters receive the same converted and sorted list, so the ROM and 1RM dialogs show
     * identical exercise rows.
     */
    private fun loadExercises(exercises: List<Exercise>) {
        val exercisesToExerciseItems = exercisesToExerciseItems(exercises)
        exercisesOneRmFilterListAdapter.reloadingData {
            exercisesOneRmFilterListAdapter.replaceExercises(exercisesToExerciseItems)
        }
        exercisesRomFilterListAdapter.reloadingData {
            exercisesRomFilterListAdapter.replaceExercises(exercisesToExerciseItems)
        }
    }

    /**
     * Turns exercises into list items with a display name and sorts them with a localized,
     * case-insensitive comparison of that name.
     */
    private fun exercisesToExerciseItems(exercises: List<Exercise>): List<BaseExercisesListItem> {
        return exercises.map { exercise ->
            val uniqueName = exercise.uniqueName
            var exerciseName = exercise.name

            // When the id differs from the unique name, the unique name is looked up as an
            // ExerciseName and its localized string replaces the stored name; if either lookup
            // yields null the stored name is kept.
            if (exercise.id != uniqueName) {
                var newName: String? = null
                ExerciseName.createFromExerciseUniqueName(uniqueName)?.let {
                    val exerciseNameStringResourceId = it.getStringResourceId()
                    ResourcesCompat(this).getString(exerciseNameStringResourceId)?.let { name ->
                        newName = name
                    }
                }
                exerciseName = newName ?: exerciseName
            }

            // An empty name is shown as "-" so that no row is blank.
            exerciseName = exerciseName.ifEmpty { "-" }

            BaseExercisesListItem(exerciseName, exercise)
        }.sortedWith { l, r -> l.localizedName.localizedCaseInsensitiveCompare(r.localizedName).compareValue }
    }

    private fun setUpRangeOfMotionROMFilterMoreInfoButtonAction() {
        binding.rangeOfMotionMoreInfoButtonTrainingSettings.setOnClickListener {
            sendClickHelpRomToAnalytics()
            Intent(
                this@TrainingSettingsActivity,
                RangeOfMotionCarouselTutorialActivity::class.java
            )
                .apply {
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(this)
                }
        }
    }

    /**
     * Without a stored threshold a generic default message is shown; otherwise the threshold is
     * converted and formatted with its unit symbol and placed into the message.
     */
    private fun setUpOneRepetitionMaximum1RMInfo() {
        val defaultOneRepetitionMaximumVelocity = exercise.oneRepMaxVelocityThreshold
        if (defaultOneRepetitionMaximumVelocity == null) {
            val messageValue =
                ResourcesCompat(this)
                    .getString(R.string.vitruve_default_highest_velocity_of_the_current_test)
            binding.oneRepetitionMaximumInfoTextViewTrainingSettings.text =
                messageValue
        } else {
            // The double-bang treats a null formatted value for a non-null threshold as
            // impossible; a null here throws.
            val formattedValueWithUnit = trainingSettingsViewModel.convertAndFormat(
                UnitWithValue.SISpeed(defaultOneRepetitionMaximumVelocity),
                includeSymbol = true
            )!!
            binding.oneRepetitionMaximumInfoTextViewTrainingSettings.text =
                ResourcesCompat(this)
                    .getString(
                        R.string.vitruve_default_highest_velocity_of_the_current_test_with_value,
                        formattedValueWithUnit
                    )
        }
    }

    /**
     * The switch reflects the stored per-user flag and is snapped to it without animation.
     */
    private fun setUpEccentricRepetitions() {
        val appPreferences = AppPreferencesFactory.create(this)
        val showEccentricRepetitions =
            appPreferences.showEccentricRepetitionsForUser(currentUserId)
        binding.showEccentricRepsSwitchTrainingSettings.isChecked = showEccentricRepetitions
        binding.showEccentricRepsSwitchTrainingSettings.jumpDrawablesToCurrentState()
    }

    private fun setUpShowEccentricRepsSwitchAction() {
        // Programmatic isChecked changes made by the dialog buttons below fail the isPressed
        // check, so reverting the switch does not reopen a dialog or send analytics twice.
        binding.showEccentricRepsSwitchTrainingSettings.setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                sendChangeEccentricToAnalytics(isChecked)
                if (isChecked) {
                    // Turning display on for an exercise without eccentric repetitions warns
                    // first; OK stores true and Cancel turns the switch back off without storing.
                    if (!hasEccentricRepetitions) {
                        VitruveAlertDialogBuilder(this)
                            .setTitle(
                                ResourcesCompat(this)
                                    .getString(R.string.vitruve_attention)
                            )
                            .setMessage(
                                ResourcesCompat(this)
                                    .getString(R.string.vitruve_eccentric_repetitions_on_but_wont_display)
                            )
                            .setIcon(
                                ResourcesCompat(this)
                                    .getDrawable(R.drawable.ic_baseline_warning_24)
                            )
                            .setPositiveButton(
                                ResourcesCompat(this)
                                    .getString(R.string.vitruve_ok)
                            ) { _: DialogInterface, _: Int ->
                                AppPreferencesFactory.create(this)
                                    .setShowEccentricRepetitionsForUser(currentUserId, true)
                            }
                            .setNegativeButton(
                                ResourcesCompat(this)
                                    .getString(android.R.string.cancel)
                            ) { dialog: DialogInterface, _: Int ->
                                dialog.cancel()
                                // Setting the switch here is not a press, so the listener above
                                // ignores it.
                                binding.showEccentricRepsSwitchTrainingSettings.isChecked = false
                            }
                            .show()
                    } else {
                        AppPreferencesFactory.create(this)
                            .setShowEccentricRepetitionsForUser(currentUserId, true)
                    }
                } else {
                    // Turning display off when eccentric repetitions exist warns that they will be
                    // removed; Continue stores false and Cancel turns the switch back on.
                    if (hasEccentricRepetitions) {
                        VitruveAlertDialogBuilder(this)
                            .setTitle(
                                ResourcesCompat(this)
                                    .getString(R.string.vitruve_attention)
                            )
                            .setMessage(
                                ResourcesCompat(this)
                                    .getString(R.string.vitruve_the_eccentric_repetition_will_be_removed_and_lost_forever)
                            )
                            .setIcon(
                                ResourcesCompat(this)
                                    .getDrawable(R.drawable.ic_baseline_warning_24)
                            )
                            .setPositiveButton(
                                ResourcesCompat(this)
                                    .getString(R.string.vitruve_continue_action)
                            ) { _: DialogInterface, _: Int ->
                                AppPreferencesFactory.create(this)
                                    .setShowEccentricRepetitionsForUser(currentUserId, false)
                            }
                            .setNegativeButton(
                                ResourcesCompat(this)
                                    .getString(android.R.string.cancel)
                            ) { dialog: DialogInterface, _: Int ->
                                dialog.cancel()
                                // Reverting to on is again a programmatic change that the
                                // isPressed guard skips.
                                binding.showEccentricRepsSwitchTrainingSettings.isChecked = true
                            }
                            .show()
                    } else {
                        AppPreferencesFactory.create(this)
                            .setShowEccentricRepetitionsForUser(currentUserId, false)
                    }
                }
            }
        }
    }

    /**
     * Same shared filter dialog as the ROM one, but backed by the 1RM adapter, its own title and a
     * velocity unit.
     */
    private fun setUpOneRepetitionMaximum1RMViewHolderAction() {
        binding.oneRepetitionMaximumViewHolderRelativeLayoutTrainingSettings.setOnClickListener {
            filterListBinding.exerciseListRecyclerViewFilter.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            filterListBinding.exerciseListRecyclerViewFilter.adapter = exercisesOneRmFilterListAdapter
            filterListBinding.titleTrainingFilter.text =
                ResourcesCompat(this).getString(R.string.vitruve_1_rm_filter)

            val builder =
                MaterialAlertDialogBuilder(this, R.style.Theme_Vitruve_FullsScreenDialog)
                    .setView(filterListBinding.root)
                    .setOnDismissListener {
                        // This clicks the same cancel button, whose listener at that moment is the
                        // 1RM one set below, so dismissal resets the 1RM adapter's pending
                        // changes.
                        filterListBinding.cancelButtonRomFilter.performClick()
                        (filterListBinding.root.parent as ViewGroup).removeView(filterListBinding.root)
                    }
            val dialog = builder.show()
            dialog.window?.setBackgroundDrawableResource(R.drawable.fullscreen_dialog_bg)
            if (exercisesOneRmFilterListAdapter.isEmpty()) {
                filterListBinding.progressBarFilter.show()
            } else {
                filterListBinding.progressBarFilter.hide()
            }

            // The 1RM column is always labelled in m/s, regardless of the user's system of
            // measurement.
            val velocityInMetersPerSecond = "m/s"
            filterListBinding.unitTextViewFilter.text =
                ResourcesCompat(this)
                    .getString(
                        R.string.vitruve_one_repetition_maximum_short_with_unit,
                        velocityInMetersPerSecond
                    )
            filterListBinding.cancelButtonRomFilter.setOnClickListener {
                exercisesOneRmFilterListAdapter.resetChanges()
                sendCancelRomRecordToAnalytics()
                dialog.cancel()
            }
            // Applies the adapter's pending edits, sends the changed thresholds to the view model
            // and shows the blocking progress bar until the observer reports back.
            filterListBinding.saveButtonFilter.setOnClickListener {
                exercisesOneRmFilterListAdapter.applyChanges()
                updateOneRepetitionMaximum(exercisesOneRmFilterListAdapter.changedExerciseItems())
                dialog.cancel()
            }
        }
    }

    private fun setUpOneRepetitionMaximum1RMMoreInfoButtonAction() {
        binding.oneRepetitionMaximumMoreInfoButtonTrainingSettings.setOnClickListener {
            Intent(
                this@TrainingSettingsActivity,
                OneRepMaximumCarouselTutorialActivity::class.java
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(this)
            }
        }
    }

    /**
     * Builds a new fatigue dialog each time, validates the three fields live, previews the stop
     * velocity, fills in stored values and saves through saveFatigueSettings.
     */
    private fun showFatigueSettingsDialog() {
        val fatigueDialogBinding =
            LayoutTrainingSettingsFatigueDialogBinding.inflate(layoutInflater)
        val fatigueIntraEditTextFatigueDialog =
            fatigueDialogBinding.fatigueIntraEditTextFatigueDialog
        val fatigueBetweenVelocityEditTextFatigueDialog =
            fatigueDialogBinding.fatigueBetweenVelocityEditTextFatigueDialog
        val fatigueBetweenPercentageFatigueDialog =
            fatigueDialogBinding.fatigueBetweenPercentageFatigueDialog
        val doneButtonFatigueDialog = fatigueDialogBinding.doneButtonFatigueDialog

        val textViewStopVelocity = fatigueDialogBinding.textViewStopVelocity
        // The stop velocity preview starts with the no-data placeholder until both between fields
        // hold parsable values.
        textViewStopVelocity.text = ResourcesCompat(this).getString(
            R.string.vitruve_stop_velocity,
            ResourcesCompat(this).getString(R.string.vitruve_no_data_space)
        )

        fatigueIntraEditTextFatigueDialog.apply {
            imeOptions = EditorInfo.IME_ACTION_NEXT
            afterTextChanged {
                // The intra percentage must lie between 0 and 100 inclusive, so 0 and 100 pass and
                // 100.5 gets the error; unparsable text clears the error.
                val intraFloat = trainingSettingsViewModel.parseValue(it.toString())

                error = if (intraFloat != null &&
                    (intraFloat < BigDecimal("0.00") || intraFloat > BigDecimal("100.00"))
                ) {
                    getString(R.string.vitruve_must_be_between_0_and_100)
                } else {
                    null
                }
            }
        }

        fatigueBetweenVelocityEditTextFatigueDialog.apply {
            imeOptions = EditorInfo.IME_ACTION_NEXT
            setUpForDecimalNumbersInput()
            afterTextChanged {
                val velocityInput = it.toString()
                // Both values are rounded to two decimals with HALF_UP before checking, so 0.145
                // becomes 0.15 and passes the 0.15 limit.
                val velocityFloat = trainingSettingsViewModel.parseValue(velocityInput)
                    ?.setScale(2, RoundingMode.HALF_UP)
                val percentageFloat = fatigueBetweenPercentageFatigueDialog.text.toString()
                val percentageDecimal = trainingSettingsViewModel.parseValue(percentageFloat)
                    ?.setScale(2, RoundingMode.HALF_UP)

                // The stop velocity may not fall below 0.15
                error = if (velocityFloat != null && percentageDecimal != null &&
                    velocityFloat >= BigDecimal("0.00")
                ) {
                    // Stop velocity is velocity minus velocity times percentage over 100; for
                    // example 0.20 with 40 gives 0.20 - 0.08 = 0.12, which is below 0.15 and
                    // triggers the error when the percentage is under 75.
                    val stopVelocityValue = velocityFloat.minus(
                        velocityFloat.multiply(percentageDecimal).divide(
                            BigDecimal("100.00"),
                            RoundingMode.HALF_EVEN
                        )
                    )
                    if (percentageDecimal < BigDecimal("75.00") && stopVelocityValue < BigDecimal("0.15")) {
                        getString(R.string.vitruve_velocity_where_loss_fatigue_will_not_be_applied_cannot_be_less_than_015)
                    } else {
                        null
                    }
                } else {
                    null
                }

                val velocityStopString = formattedStopVelocity(
                    percentageFloat,
                    velocityInput
                )
                fatigueDialogBinding.textViewStopVelocity.text =
                    ResourcesCompat(this@TrainingSettingsActivity).getString(
                        R.string.vitruve_stop_velocity,
                        velocityStopString
                    )

                // Editing the velocity also recomputes the percentage field's error, because the
                // 75 percent rule depends on both values; for example 80 with a velocity of 0.10
                // shows the combined error there.
                fatigueBetweenPercentageFatigueDialog.error = when {
                    percentageDecimal == null -> null
                    // Percentages outside 1 to 95 are rejected first, so 96 shows the range error
                    // and never reaches the velocity check.
                    percentageDecimal > BigDecimal("95.00") || percentageDecimal < BigDecimal("1.00") ->
                        getString(R.string.vitruve_must_be_between_1_and_95)
                    velocityFloat != null && percentageDecimal >= BigDecimal("75.00") &&
                        velocityFloat < BigDecimal("0.15") ->
                        getString(R.string.vitruve_percentage_loss_cannot_be_greater_or_equal_to_75_percent_or_less_than_015)
                    else -> null
                }
            }
        }

        fatigueBetweenPercentageFatigueDialog.apply {
            // Editing the percentage updates the preview and this field's own error but leaves the
            // velocity field's error as it was.
            afterTextChanged {
                val velocityInput = fatigueBetweenVelocityEditTextFatigueDialog.text.toString()
                val velocityFloat = trainingSettingsViewModel.parseValue(velocityInput)
                    ?.setScale(2, RoundingMode.HALF_UP)
                val percentageFloat = it.toString()
                val percentageDecimal = trainingSettingsViewModel.parseValue(percentageFloat)
                    ?.setScale(2, RoundingMode.HALF_UP)

                val velocityStopString = formattedStopVelocity(
                    percentageFloat,
                    velocityInput
                )
                fatigueDialogBinding.textViewStopVelocity.text =
                    ResourcesCompat(this@TrainingSettingsActivity).getString(
                        R.string.vitruve_stop_velocity,
                        velocityStopString
                    )

                error = when {
                    percentageDecimal == null -> null
                    percentageDecimal > BigDecimal("95.00") || percentageDecimal < BigDecimal("1.00") ->
                        getString(R.string.vitruve_must_be_between_1_and_95)
                    velocityFloat != null && percentageDecimal >= BigDecimal("75.00") &&
                        velocityFloat < BigDecimal("0.15") ->
                        getString(R.string.vitruve_percentage_loss_cannot_be_greater_or_equal_to_75_percent_or_less_than_015)
                    else -> null
                }
            }
        }

        // Stored values are filled in only after the text listeners are attached, so loading them
        // goes through the same afterTextChanged handlers and sets the preview and errors.
        val fatigueSettings =
            AppPreferencesFactory.create(this@TrainingSettingsActivity).fatigueSettingsForUser(sessionData.user.id)
        val fatigueIntraPercentage = fatigueSettings?.fatigueIntraPercentage
        val fatigueBetweenSettings = fatigueSettings?.fatigueBetweenSettings
        if (fatigueIntraPercentage != null) {
            fatigueIntraEditTextFatigueDialog.setText(fatigueIntraPercentage.toString())
        }
        if (fatigueBetweenSettings != null) {
            // The stored between velocity is in SI units and is converted for display without a
            // symbol, so the field holds a bare number in the user's unit.
            fatigueBetweenVelocityEditTextFatigueDialog.setText(
                trainingSettingsViewModel.convertAndFormat(
                    UnitWithValue.SISpeed(fatigueBetweenSettings.velocity),
                    includeSymbol = false
                )
            )
            fatigueBetweenPercentageFatigueDialog.setText(
                fatigueBetweenSettings.fatigueBetweenPercentage.toString()
            )
        }

        // Dismissal always refreshes the warning; cancellation also turns the fatigue switch off
        // if nothing was stored, which covers opening the dialog from the switch and leaving
        // without saving.
        val dialog = VitruveAlertDialogBuilder(this)
            .setOnDismissListener {
                updateFatigueWarning()
            }
            .setOnCancelListener {
                val appPreferences = AppPreferencesFactory.create(this)
                val fatigueSettings = appPreferences.fatigueSettingsForUser(currentUserId)
                if (fatigueSettings == null) {
                    binding.fatigueSwitchTrainingSettings.isChecked = false
                }
            }
            .setView(fatigueDialogBinding.root)
            .show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
        // Done saves, logs the switch as active and cancels the dialog, so both the cancel and
        // dismiss listeners run afterwards.
        doneButtonFatigueDialog.setOnClickListener {
            saveFatigueSettings(fatigueDialogBinding)
            sendFatigueSwitchToAnalytics(true)
            dialog.cancel()
        }
        // The IME done action on the last field saves too, but it closes with dismiss, so only the
        // dismiss listener runs and no switch event is logged.
        fatigueBetweenPercentageFatigueDialog.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveFatigueSettings(fatigueDialogBinding)
                dialog.dismiss()
            }
            // Returning false lets the keyboard's default handling of the action go on.
            false
        }
    }

    /**
     * Shows the stored zone bounds and checks the switch when zones exist, otherwise hides the
     * text and clears the switch.
     */
    private fun setUpVelocityZonesSwitchInfo() {
        val appPreferences = AppPreferencesFactory.create(this)
        val velocityZonesRangeConfiguration = appPreferences.velocityZones(currentUserId)
        if (velocityZonesRangeConfiguration != null) {
            binding.selectedVelocityZonesRangeTextViewTrainingSettings.text =
                ResourcesCompat(this)
                    .getString(
                        R.string.vitruve_velocity_zones_value,
                        velocityZonesRangeConfiguration.maxValueScaled?.let { maxValue ->
                            trainingSettingsViewModel.convertAndFormat(
                                UnitWithValue.SISpeed(
                                    BigDecimal.valueOf(maxValue.toLong()).setScale(2)
                                        .divide(BigDecimal("100.00"), RoundingMode.HALF_EVEN)
                                ), includeSymbol = false
                            )
                        } ?: ResourcesCompat(this).getString(R.string.vitruve_disabled),
                        velocityZonesRangeConfiguration.minValueScaled?.let { minValue ->
                            trainingSettingsViewModel.convertAndFormat(
                                UnitWithValue.SISpeed(
                                    BigDecimal.valueOf(minValue.toLong()).setScale(2)
                                        .divide(BigDecimal("100.00"), RoundingMode.HALF_EVEN)
                                ), includeSymbol = false
                            )
                        } ?: ResourcesCompat(this).getString(R.string.vitruve_disabled)
                    )
            binding.selectedVelocityZonesRangeTextViewTrainingSettings.visibility = View.VISIBLE
            binding.velocityZonesSwitchTrainingSettings.isChecked = true
        } else {
            binding.selectedVelocityZonesRangeTextViewTrainingSettings.visibility = View.GONE
            binding.velocityZonesSwitchTrainingSettings.isChecked = false
        }
        binding.velocityZonesSwitchTrainingSettings.jumpDrawablesToCurrentState()
    }

    private fun setUpVelocityZonesViewHolderClick() {
        binding.velocityZonesViewHolderLinearLayoutTrainingSettings.setOnClickListener {
            openVelocityZonesActivity()
        }
    }

    /**
     * Fills the metrics summary once at start; later refreshes come from the metrics launcher on
     * RESULT_OK.
     */
    private fun setUpMetricsViewHolderClick() {
        updateMetricsConfiguration()
        binding.metricsViewHolderRelativeLayoutTrainingSettings.setOnClickListener {
            openMetricsActivity()
        }
    }

    /**
     * With no stored configuration both metric texts keep their layout defaults.
     */
    private fun updateMetricsConfiguration() {
        val appPreferences = AppPreferencesFactory.create(this)
        val metricsConfiguration = appPreferences.getMetricsConfiguration(currentUserId)

        if (metricsConfiguration != null) {
            // The main metric text uses the last entry of mainMetric, and an empty list leaves the
            // text unchanged.
            if (metricsConfiguration.mainMetric.isNotEmpty()) {
                val mainMetri = metricsConfiguration.mainMetric
                val mainMetricName = mainMetri.last().stringResourceId
                val mainMetricNameTxt = ResourcesCompat(this).getString(mainMetricName) ?: ""

                binding.mainMetricTextViewTrainingSettings.text =
                    getString(R.string.vitruve_training_metric_main, mainMetricNameTxt)
            }

            // Secondary metrics are joined with the default ", " separator, and a null or empty
            // list is shown as the none string.
            val secondaryStringName =
                if (metricsConfiguration.secondaryMetrics.isNullOrEmpty()) {
                    val noneString = R.string.vitruve_training_metric_none
                    getString(noneString)
                } else {
                    metricsConfiguration.secondaryMetrics
                        .joinToString { getString(it.stringResourceId) }
                }

            binding.secondaryMetricsTextViewTrainingSettings.text =
                getString(R.string.vitruve_training_metric_secondary, secondaryStringName)
        }
    }

    private fun setUpVelocityZonesSwitchAction() {
        // Turning the switch on opens the configuration, and the switch state is refreshed from
        // the stored zones when it returns. Turning it off clears the stored zones at once.
        binding.velocityZonesSwitchTrainingSettings.setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                sendVelocityZonesSwitchToAnalytics(isChecked)
                if (isChecked) {
                    openVelocityZonesActivity()
                } else {
                    val appPreferences = AppPreferencesFactory.create(this)
                    appPreferences.setVelocityZones(currentUserId, null)
                    binding.selectedVelocityZonesRangeTextViewTrainingSettings.visibility = View.GONE
                }
                // When the switch is turned on, zones are not stored yet, so the warning is
                // refreshed again by the launcher once the zones screen returns RESULT_OK.
                updateFatigueWarning()
            }
        }
    }

    /**
     * On success only the entry whose exercise id matches the intent's exercise is copied back, so
     * the value returned on close reflects the save; other changed exercises are not kept here.
     */
    private fun observeUpdateRangeOfMotion() {
        trainingSettingsViewModel.updateRangeOfMotionResult.observe(this) { result ->
            result?.let {
                when (it) {
                    is ResultWithError.Error -> {
                        binding.loadingProgressBarSettingsUpdate.hide()
                        showError(it.errorValue)
                    }
                    is ResultWithError.Success -> {
                        val resultExercises = it.successValue
                        val currentExercise =
                            resultExercises.firstOrNull { exercisesListItem -> exercisesListItem.exercise.id == intentData.exercise.id }
                        if (currentExercise != null) {
                            intentData.exercise.rangeOfMotionROM =
                                currentExercise.newValue
                        }
                        // The analytics event reads the exercise after the copy above, so it logs
                        // the newly saved range of motion.
                        sendSaveRomRecordToAnalytics()
                        Utils.runAfterDelay(300L) {}
                        binding.loadingProgressBarSettingsUpdate.hide()
                    }
                }
            }
        }
    }

    /**
     * On success the matching exercise's new value is stored as a threshold of newValue / 100, for
     * example 45 becomes 0.45, and a null newValue clears the threshold.
     */
    private fun observeUpdateOneRepetitionMaximum() {
        trainingSettingsViewModel.updateOneRepetitionMaximumResult.observe(this) { result ->
            result?.let {
                when (it) {
                    is ResultWithError.Error -> {
                        binding.loadingProgressBarSettingsUpdate.hide()
                        showError(it.errorValue)
                    }
                    is ResultWithError.Success -> {
                        binding.loadingProgressBarSettingsUpdate.hide()
                        val successValue = it.successValue
                        val currentExercise =
                            successValue.firstOrNull { exercisesListItem -> exercisesListItem.exercise.id == intentData.exercise.id }

                        currentExercise?.let {
                            intentData.exercise.oneRepMaxVelocityThreshold = it.newValue?.let {
                                (it / 100f).toString().toBigDecimal()
                            }
                        }

                        // The 1RM info text is rebuilt so it shows the new threshold or the
                        // default message.
                        setUpOneRepetitionMaximum1RMInfo()
                        Utils.runAfterDelay(300L) {}
                    }
                }
            }
        }
    }

    /**
     * The exercise is returned even if nothing changed; the Serializable cast assumes the Exercise
     * object implements Serializable and throws otherwise.
     */
    private fun finishActivityWithResult() {
        val intent = Intent().apply { putExtra(UPDATED_EXERCISE, intentData.exercise as Serializable) }
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * With feedback enabled, the stored option is required to be non-null by the double-bang, its
     * name is shown, and the selector event is logged on every such refresh, including at screen
     * start.
     */
    private fun updateSelectedFeedbackOptionTextView(useFeedback: Boolean) {
        if (useFeedback) {
            val feedbackOption = AppPreferencesFactory.create(this).feedbackOptionForUser(currentUserId)!!
            val feedbackOptionName =
                ResourcesCompat(this).getString(feedbackOption.getStringResourceId())
            binding.selectedFeedbackOptionTextViewTrainingSettings.text =
                ResourcesCompat(this).getString(R.string.vitruve_current_value, feedbackOptionName)
            binding.selectedFeedbackOptionTextViewTrainingSettings.visibility = View.VISIBLE
            sendFeedbackSelectorToAnalytics(feedbackOption)
        } else {
            binding.selectedFeedbackOptionTextViewTrainingSettings.visibility = View.GONE
        }
    }

    /**
     * The progress bar shown here stays up until observeUpdateRangeOfMotion hides it, which also
     * blocks the back action meanwhile.
     */
    private fun updateRangeOfMotionFilter(exercises: List<VitruveFilterListAdapter.ExercisesListItem>) {
        binding.loadingProgressBarSettingsUpdate.show()
        trainingSettingsViewModel.updateRangeOfMotionValue(exercises)
    }

    private fun updateOneRepetitionMaximum(exercises: List<ExercisesOneRmFilterListAdapter.ExercisesListItem>) {
        binding.loadingProgressBarSettingsUpdate.show()
        trainingSettingsViewModel.updateOneRepMaxThresholdValue(exercises)
    }

    /**
     * The intra percentage is stored as an Int by truncation, so 12.7 is saved as 12; passing two
     * nulls still stores a non-null FatigueSettings object.
     */
    private fun saveFatigueSettingsForUser(
        fatigueIntraPercentage: BigDecimal?,
        fatigueBetweenSettings: FatigueBetweenSettings?
    ) {
        val appPreferences = AppPreferencesFactory.create(this)
        appPreferences.setFatigueSettingsForUser(
            currentUserId,
            FatigueSettings(
                fatigueIntraPercentage?.toInt(),
                fatigueBetweenSettings
            )
        )
    }

    /**
     * Returns the formatted stop velocity with its symbol, or the no-data placeholder when either
     * input is unparsable.
     */
    internal fun formattedStopVelocity(
        inputPercentage: String,
        inputVelocity: String,
    ): String {
        val parsedPercentage = trainingSettingsViewModel.parseValue(inputPercentage)
            ?.setScale(2, RoundingMode.HALF_UP)

        // Unlike the live validation, the velocity here goes through convertValue as an input-unit
        // speed before the percentage is subtracted.
        val parsedVelocity =
            trainingSettingsViewModel.convertValue(UnitWithValue.InputSpeed(inputVelocity))
                ?.setScale(2, RoundingMode.HALF_UP)
        // Same formula as the live check; for example 0.50 with 20 gives 0.50 - 0.10 = 0.40, which
        // is then formatted back for display.
        val value = if (parsedPercentage != null && parsedVelocity != null) {
            parsedVelocity
                .minus(
                    parsedVelocity
                        .multiply(parsedPercentage)
                        .divide(
                            BigDecimal("100.00"),
                            RoundingMode.HALF_EVEN
                        )
                )
        } else null

        return if (value != null) {
            trainingSettingsViewModel.convertAndFormat(
                UnitWithValue.SISpeed(value),
                includeSymbol = true
            )!!
        } else ResourcesCompat(this).getString(R.string.vitruve_no_data_space)
    }

    /**
     * Reads the dialog's field errors to decide what to keep: a field group with an error is saved
     * as null, and the fatigue type for analytics comes from which groups survive.
     */
    private fun saveFatigueSettings(fatigueDialogBinding: LayoutTrainingSettingsFatigueDialogBinding) {
        // Only when the intra field and at least one between field both have errors is the switch
        // turned off and nothing stored; the stored settings stay untouched in that case.
        if (fatigueDialogBinding.fatigueIntraEditTextFatigueDialog.error != null && (
                fatigueDialogBinding.fatigueBetweenVelocityEditTextFatigueDialog.error != null || fatigueDialogBinding.fatigueBetweenPercentageFatigueDialog.error != null)
        ) {
            binding.fatigueSwitchTrainingSettings.isChecked = false
            updateFatigueInfo()
        } else {
            val fatigueIntraPercentageDecimal =
                if (fatigueDialogBinding.fatigueIntraEditTextFatigueDialog.error != null) {
                    null
                } else {
                    val fatigueIntraPercentage =
                        fatigueDialogBinding.fatigueIntraEditTextFatigueDialog.text.toString()
                    trainingSettingsViewModel.parseValue(fatigueIntraPercentage)
                }

            val fatigueBetweenSettings: FatigueBetweenSettings? = if (
                fatigueDialogBinding.fatigueBetweenVelocityEditTextFatigueDialog.error == null &&
                fatigueDialogBinding.fatigueBetweenPercentageFatigueDialog.error == null
            ) {
                // Between settings are kept only when both velocity and percentage parse; the
                // percentage is truncated to an Int, so 20.9 becomes 20.
                val fatigueBetweenVelocity = trainingSettingsViewModel.convertValue(
                    UnitWithValue.InputSpeed(fatigueDialogBinding.fatigueBetweenVelocityEditTextFatigueDialog.text.toString())
                )
                val fatigueBetweenPercentageInt =
                    trainingSettingsViewModel.parseValue(fatigueDialogBinding.fatigueBetweenPercentageFatigueDialog.text.toString())

                if (fatigueBetweenVelocity != null && fatigueBetweenPercentageInt != null) {
                    FatigueBetweenSettings(fatigueBetweenVelocity, fatigueBetweenPercentageInt.toInt())
                } else {
                    null
                }
            } else {
                null
            }

            // For example an intra value of 10 with between settings null gives INTRA, and both
            // present gives BOTH.
            val fatigueType = when {
                fatigueIntraPercentageDecimal == null && fatigueBetweenSettings == null -> FatigueType.NONE
                fatigueIntraPercentageDecimal != null && fatigueBetweenSettings == null -> FatigueType.INTRA
                fatigueIntraPercentageDecimal == null && fatigueBetweenSettings != null -> FatigueType.ENTRE
                else -> FatigueType.BOTH
            }

            sendSaveFatigueToAnalytics(
                fatigueType,
                fatigueIntraPercentageDecimal,
                fatigueBetweenSettings
            )

            // The switch ends up on when at least one group was kept, and the result is written to
            // preferences even when both are null.
            binding.fatigueSwitchTrainingSettings.isChecked =
                fatigueIntraPercentageDecimal != null || fatigueBetweenSettings != null
            saveFatigueSettingsForUser(fatigueIntraPercentageDecimal, fatigueBetweenSettings)
            updateFatigueInfo()
        }
    }

    /**
     * Shows each stored fatigue part on its own line and hides the line for any part that is null
     * or when no settings are stored at all.
     */
    private fun updateFatigueInfo() {
        val appPreferences = AppPreferencesFactory.create(this)
        val fatigueSettings = appPreferences.fatigueSettingsForUser(currentUserId)
        if (fatigueSettings != null) {
            val fatigueIntraPercentage = fatigueSettings.fatigueIntraPercentage
            if (fatigueIntraPercentage == null) {
                binding.selectedFatigueIntraSettingsTextViewTrainingSettings.visibility =
                    View.GONE
            } else {
                binding.selectedFatigueIntraSettingsTextViewTrainingSettings.visibility =
                    View.VISIBLE
                binding.selectedFatigueIntraSettingsTextViewTrainingSettings.text =
                    ResourcesCompat(this).getString(
                        R.string.vitruve_current_fatigue_intra_percentage,
                        fatigueIntraPercentage
                    )
            }
            val fatigueBetweenSettings = fatigueSettings.fatigueBetweenSettings

            if (fatigueBetweenSettings == null) {
                binding.selectedFatigueBetweenSettingsTextViewTrainingSettings.visibility = View.GONE
            } else {
                binding.selectedFatigueBetweenSettingsTextViewTrainingSettings.visibility = View.VISIBLE
                // The between velocity is stored in SI units and converted and formatted with its
                // symbol for the summary, next to the stored percentage.
                binding.selectedFatigueBetweenSettingsTextViewTrainingSettings.text =
                    ResourcesCompat(this).getString(
                        R.string.vitruve_current_fatigue_between,
                        trainingSettingsViewModel.convertAndFormat(
                            UnitWithValue.SISpeed(fatigueBetweenSettings.velocity),
                            includeSymbol = true
                        )!!,
                        fatigueBetweenSettings.fatigueBetweenPercentage
                    )
            }
        } else {
            binding.selectedFatigueIntraSettingsTextViewTrainingSettings.visibility = View.GONE
            binding.selectedFatigueBetweenSettingsTextViewTrainingSettings.visibility = View.GONE
        }
    }

    /**
     * Started through velocityZonesLauncher so that the result callback refreshes the switch and
     * the warning.
     */
    private fun openVelocityZonesActivity() {
        Intent(this@TrainingSettingsActivity, VelocityZonesConfigurationActivity::class.java)
            .apply {
                // REORDER_TO_FRONT brings an existing instance of the target screen forward
                // instead of stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                velocityZonesLauncher.launch(this)
            }
    }

    private fun openMetricsActivity() {
        Intent(this@TrainingSettingsActivity, MetricsConfigurationActivity::class.java)
            .apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                metricsConfigurationLauncher.launch(this)
            }
    }

    /**
     * Logs the exercise id and its current range of motion; observeUpdateRangeOfMotion calls this
     * after copying the new value.
     */
    private fun sendSaveRomRecordToAnalytics() {
        val params = Bundle().apply {
            putString("exercise", intentData.exercise.id)
            putInt("rom", exercise.rangeOfMotionROM)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.ROM_SCREEN_SAVE_ROM_EVENT.title,
            params
        )
    }

    /**
     * Sent from both filter dialogs' cancel handlers, which also run on every dismissal through
     * performClick.
     */
    private fun sendCancelRomRecordToAnalytics() {
        val params = Bundle().apply {
            putString("uid", sessionData.uid)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.ROM_SCREEN_GO_BACK_EVENT.title,
            params
        )
    }

    /**
     * The boolean is sent as the text "true" or "false" together with the session uid.
     */
    private fun sendChangeEccentricToAnalytics(value: Boolean) {
        val params = Bundle().apply {
            putString("value", if (value) "true" else "false")
            putString("uid", sessionData.uid)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.PREFERENCES_SCREEN_SELECT_ECCENTRIC_EVENT.title,
            params
        )
    }

    private fun sendClickHelpRomToAnalytics() {
        val params = Bundle().apply {
            putString("uid", sessionData.uid)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.PREFERENCES_SCREEN_ON_CLICK_HELP_ROM_EVENT.title,
            params
        )
    }

    private fun sendFatigueSwitchToAnalytics(isActive: Boolean) {
        val params = Bundle().apply {
            putString("isActive", if (isActive) "true" else "false")
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.PREFERENCES_SCREEN_FATIGUE_SWITCH_EVENT.title,
            params
        )
    }

    /**
     * Intra and between values are added only when present, intra as a Double under valueintra and
     * the between percentage as an Int under valueentre.
     */
    private fun sendSaveFatigueToAnalytics(
        fatigueType: FatigueType,
        fatigueIntraPercentage: BigDecimal?,
        fatigueBetweenSettings: FatigueBetweenSettings?
    ) {
        val params = Bundle().apply {
            putString("uid", sessionData.uid)
            putString("fatigueType", fatigueType.title)
            fatigueIntraPercentage?.toDouble()?.let { putDouble("valueintra", it) }
            fatigueBetweenSettings?.fatigueBetweenPercentage
                ?.let { putInt("valueentre", it) }
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.FATIGUE_SCREEN_SAVE_EVENT.title,
            params
        )
    }

    private fun sendVelocityZonesSwitchToAnalytics(isActive: Boolean) {
        val params = Bundle().apply {
            putString("isActive", if (isActive) "true" else "false")
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.PREFERENCES_SCREEN_VELOCITY_ZONES_SWITCHED_EVENT.title,
            params
        )
    }

    private fun sendFeedbackSelectorToAnalytics(selectedFeedbackOption: FeedbackOption) {
        val params = Bundle().apply {
            putString(
                "feedbackSelector",
                selectedFeedbackOption.title
            )
        }
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.FEEDBACK_SELECTOR_EVENT.title, params)
    }

    /**
     * Builds a fresh dialog whose main switch turns feedback on or off and whose per-option
     * switches behave as a single-choice group.
     */
    private fun showFeedbackSettingsDialog() {
        val feedbackDialogBinding =
            LayoutTrainingSettingsFeedbackDialogBinding.inflate(layoutInflater)
        val feedbackContainerLinearLayoutFeedbackDialog =
            feedbackDialogBinding.containerLinearLayoutFeedbackDialog
        val feedbackMainSwitch = feedbackDialogBinding.mainSwitchFeedbackSetting

        feedbackMainSwitch.apply {
            isChecked = AppPreferencesFactory.create(this@TrainingSettingsActivity)
                .useFeedbackForUser(currentUserId)
            jumpDrawablesToCurrentState()
            // The change is stored first, then read back from preferences to refresh the summary,
            // so the summary always shows the stored state.
            setOnCheckedChangeListener { button, isChecked ->
                if (button.isPressed) {
                    AppPreferencesFactory.create(this@TrainingSettingsActivity)
                        .setUseFeedbackForUser(currentUserId, isChecked)
                    button.isChecked = isChecked
                    updateSelectedFeedbackOptionTextView(
                        AppPreferencesFactory.create(this@TrainingSettingsActivity)
                            .useFeedbackForUser(currentUserId)
                    )
                }
            }
        }

        val feedbackSwitches = getFeedbackSwitches()
        feedbackSwitches.forEach { switchCompat ->
            switchCompat.setOnCheckedChangeListener { button, isChecked ->
                if (button.isPressed) {
                    // Checking an option stores it and unchecks every other option; those
                    // programmatic changes fail the isPressed check and store nothing.
                    if (isChecked) {
                        FeedbackOption.getById(switchCompat.id)?.let { selectedFeedbackOption ->
                            AppPreferencesFactory.create(this@TrainingSettingsActivity)
                                .setFeedbackOptionForUser(currentUserId, selectedFeedbackOption)
                            updateSelectedFeedbackOptionTextView(
                                AppPreferencesFactory.create(this@TrainingSettingsActivity)
                                    .useFeedbackForUser(currentUserId)
                            )
                            // Set all the other switches not checked
                            feedbackSwitches.forEach { otherSwitch ->
                                if (otherSwitch.id != switchCompat.id) {
                                    // Switches are found by id inside the container, which works
                                    // because each switch's id is set to its FeedbackOption id.
                                    feedbackContainerLinearLayoutFeedbackDialog.findViewById<SwitchCompat>(otherSwitch.id)?.let {
                                        it.isChecked = false
                                    }
                                }
                            }
                        }
                    } else {
                        // Unchecking the selected option by tapping is undone at once, so one
                        // option always stays selected.
                        switchCompat.isChecked = true
                    }
                }
            }
            // The switches are created new for each dialog and added to its new container, so
            // opening the dialog again does not duplicate them.
            feedbackContainerLinearLayoutFeedbackDialog.addView(switchCompat)
        }

        val dialog = VitruveAlertDialogBuilder(this@TrainingSettingsActivity)
            .setView(feedbackDialogBinding.root)
            .show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg)

        feedbackDialogBinding.doneButtonFeedbackDialog.setOnClickListener {
            dialog.cancel()
        }
    }

    /**
     * Creates one themed switch per FeedbackOption value, checked when it matches the user's
     * stored option.
     */
    private fun getFeedbackSwitches(): List<SwitchCompat> {
        return FeedbackOption.stringResourceIds()
            .map { ResourcesCompat(this).getString(it) }
            .let {
                FeedbackOption.values()
                    .map { feedbackOption ->
                        SwitchCompat(
                            ContextThemeWrapper(
                                this,
                                R.style.Theme_Vitruve_SwitchCompat
                            )
                        ).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            isChecked =
                                AppPreferencesFactory.create(this@TrainingSettingsActivity)
                                    .feedbackOptionForUser(currentUserId)?.id == feedbackOption.id
                            id = feedbackOption.id
                            // The option id is used as an index into the list of resolved names,
                            // so ids must be valid positions in FeedbackOption.stringResourceIds,
                            // or this throws.
                            text = it[feedbackOption.id]
                            setTextColor(ResourcesCompat(this@TrainingSettingsActivity).getColor(R.color.gray_3))
                        }
                    }
            }
    }

    companion object {
        /**
         * Intent extra key under which finishActivityWithResult returns the exercise to the
         * caller.
         */
        const val UPDATED_EXERCISE = "updatedExercise"
    }

}
