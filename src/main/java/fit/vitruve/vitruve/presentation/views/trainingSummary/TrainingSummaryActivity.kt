package fit.vitruve.vitruve.presentation.views.trainingSummary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.slider.Slider
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import androidx.recyclerview.widget.LinearLayoutManager
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.LocationsEntity
import fit.vitruve.vitruve.data.models.TrainingRecordsEntity
import fit.vitruve.vitruve.data.models.UserRecordsEntity
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityTrainingSummaryBinding
import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothEncoder
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.training.NewTraining
import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import fit.vitruve.vitruve.domain.models.training.NewTrainingSet
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.SectionedRecyclerViewCallback
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.models.analytics.TrainingSummaryWeightClickType
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboard
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboardOnTap
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.reloadingData
import fit.vitruve.vitruve.presentation.utils.extensions.setUpForDecimalNumbersInput
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showKeyboardAfterPresentingAlert
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.lastTrainingsInfo.LastTrainingsInfoDialogFragment
import fit.vitruve.vitruve.presentation.views.trainingScreen.TrainingScreenActivityIntent
import fit.vitruve.vitruve.presentation.views.trainingSettings.TrainingSettingsActivityIntent
import fit.vitruve.vitruve.presentation.views.weightPicker.WeightPickerInsideTrainingSummaryActivityIntent
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Date
import kotlin.math.roundToInt

/**
 * The screen is only closed through finishTrainingSummaryActivity, which always returns
 * RESULT_CANCELED and leaves it to the caller to read the shouldDismissPreviousScreens extra.
 */
class TrainingSummaryActivity : VitruveActivity() {

    /**
     * Inflated on first access, which is the setContentView call in onCreate, so every later
     * binding use sees the same view tree.
     */
    private val binding by lazy { ActivityTrainingSummaryBinding.inflate(layoutInflater) }

    /**
     * Parsed lazily from the launching intent; its exercise is reassigned when the settings screen
     * returns an updated one, so later reads see the new exercise.
     */
    @VisibleForTesting
    val intentData: TrainingSummaryActivityIntent.Data by lazy {
        TrainingSummaryActivityIntent.Data(intent)
    }
    @VisibleForTesting
    val trainingSummaryViewModel: TrainingSummaryViewModel by injectedViewModels()

    /**
     * Assigned in setUpRepetitionsList during setUpUi; any use before onCreate has run setUpUi
     * throws for an uninitialized lateinit.
     */
    @VisibleForTesting
    lateinit var repetitionsAdapter: TrainingSummaryAdapter

    /**
     * Cached copy of the adapter's highest 1RM, refreshed only by
     * recalculateAndUpdateHighestValues; null while no repetition yields a 1RM, in which case the
     * lift-weight label shows no data.
     */
    private var currentBest1RM: BigDecimal? = null
    /**
     * Cached highest velocity from the adapter, handed to the last-trainings dialog so it can
     * compare against this session.
     */
    private var currentBestMainVelocity: BigDecimal? = null
    /**
     * Snapshot of the eccentric preference taken right before the settings screen opens, so the
     * settings result can tell whether the preference was flipped there.
     */
    private var hasEccentricRepetitionsBeforeTrainingSettings: Boolean = false
    /**
     * Set once in setUpUi and used as the start date of the saved NewTraining; the end date is
     * taken when the user saves.
     */
    private lateinit var startDate: Date
    /**
     * Weight applied to the next set; initialised from the intent in onCreate and replaced by the
     * weight picker or by a restored Bundle.
     */
    private lateinit var currentLiftWeightInKilograms: BigDecimal

    /**
     * Receives the repetitions recorded on the training screen and turns them into a new set at
     * the end of the list.
     */
    private val trainingScreenLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            // A missing or non-list repetitions extra ends the handler before the stopwatch
            // starts; items of other types are dropped by filterIsInstance.
            val newRepetitions =
                (result.data?.getSerializableExtra("repetitions") as List<*>?)?.filterIsInstance(
                    NewTrainingRepetition::class.java
                ) ?: return@registerForActivityResult
            // The returned encoder replaces the view model's current one, which encoderId and the
            // battery level in the added records read later.
            result.data?.getSerializableExtra("connectedEncoder")?.let {
                trainingSummaryViewModel.currentEncoder = it as BluetoothEncoder
            }

            // The rest stopwatch restarts even when the set came back with no repetitions, since
            // the empty check only follows it.
            trainingSummaryViewModel.startRecordStopwatch()
            // An empty set is not added to the adapter, so no blank section appears and the
            // highest values stay unchanged.
            if (newRepetitions.isEmpty()) return@registerForActivityResult

            // Concentric repetitions are numbered consecutively; the count goes to analytics.
            var newConcentricRepetitionIndex = 0
            // Only concentric repetitions are renumbered from 1; for phases concentric, eccentric,
            // concentric the item indices become 1, unchanged, 2 and the count sent below is 2.
            newRepetitions.forEach {
                if (it.phase == RepetitionPhase.CONCENTRIC) {
                    newConcentricRepetitionIndex += 1
                    it.itemIndex = newConcentricRepetitionIndex
                }
            }

            // Sends the number of concentric repetitions in this set together with the stored
            // encoder id, which may be null.
            trainingSummaryViewModel.addRepetitionsToAnalytics(
                newConcentricRepetitionIndex,
                encoderId
            )

            // Fastest and slowest are measured on the user's chosen main velocity metric, so the
            // fatigue value follows that same metric.
            val fastestVelocity =
                TrainingUtils.fastestVelocity(newRepetitions, sessionData.user.mainVelocityMetric)
            val slowestVelocity =
                TrainingUtils.slowestVelocity(newRepetitions, sessionData.user.mainVelocityMetric)

            val velocityLoss =
                // Relative loss between the fastest and the slowest repetition.
                if (
                    fastestVelocity != null && slowestVelocity != null
                ) {
                    // The quotient keeps the scale of the difference under HALF_EVEN; fastest 0.90
                    // and slowest 0.70 give 0.20 / 0.90 = 0.22, stored as the set's fatigue.
                    fastestVelocity
                        .subtract(slowestVelocity)
                        .divide(fastestVelocity, RoundingMode.HALF_EVEN)
                } else {
                    null
                }

            // The set takes the weight in effect when the result arrives and is timestamped now,
            // not when the set started.
            val newTrainingSet = NewTrainingSet(
                liftWeight = currentLiftWeightInKilograms,
                timestamp = Date(),
                fatigue = velocityLoss,
                repetitions = newRepetitions
            )
            // The new set is added inside reloadingData like every other adapter edit in this
            // screen.
            repetitionsAdapter.reloadingData {
                repetitionsAdapter.addTrainingSet(newTrainingSet)
            }

            // Must follow the insertion so the cached bests and labels include the new set.
            recalculateAndUpdateHighestValues()
            // Runs after the set is in the adapter because it asks the adapter for the list
            // position of the first repetition without a 1RM.
            checkIfDidShowNullRepetitionMaximumAlert(newRepetitions)
        }

    /**
     * Receives the weight chosen in the weight picker; cancelled results or a missing or
     * non-BigDecimal extra leave the current load untouched.
     */
    private val weightPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val newLiftWeightInKilograms =
                (result.data?.getSerializableExtra("liftWeightInKilograms") as? BigDecimal)
                    ?: return@registerForActivityResult
            currentLiftWeightInKilograms = newLiftWeightInKilograms

            // Only the current load card is refreshed; weights of sets already recorded keep their
            // own value.
            setUpCurrentLoadItem()
        }

    /**
     * Runs for any result code, because the eccentric preference may have been changed even when
     * the settings screen was left without OK.
     */
    private val trainingSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (
                AppPreferencesFactory.create(this)
                    .showEccentricRepetitionsForUser(currentUserId) !=
                hasEccentricRepetitionsBeforeTrainingSettings
            ) {
                // Adapter visibility is only touched when the preference differs from the snapshot
                // taken when settings was opened.
                updateEccentricSetting()
            }

            (result.data?.getSerializableExtra("updatedExercise") as? Exercise)
                ?.let {
                    // The updated exercise replaces the one in intentData, and the adapter takes
                    // its new 1RM velocity threshold.
                    intentData.exercise = it
                    repetitionsAdapter.updateOneRepetitionMaximum1RMThresholdSpeed(
                        it.oneRepMaxVelocityThreshold
                    )
                } ?: return@registerForActivityResult
        }

    /**
     * Order matters here: the current weight must be set before setUpUi, whose
     * setUpCurrentLoadItem reads the lateinit field, and updateHighestValues needs the adapter and
     * slider set up first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Keeps the screen on while the summary is visible.
        Utils.keepScreenOn(this)

        currentLiftWeightInKilograms = intentData.liftWeightInKilograms

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setUpUi()
        // On a fresh start no best 1RM exists yet, so this writes only the unit and the no-data
        // lift-weight label.
        updateHighestValues()
        // Tapping anywhere outside the text field dismisses the keyboard.
        binding.root.hideKeyboardOnTap()
    }

    /**
     * A null menu means there is nothing to inflate into, so false is returned and no menu is
     * shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu ?: return false
        menuInflater.inflate(R.menu.training_summary_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        hideKeyboardAndClearFocus()
        when (item.itemId) {
            // The up arrow goes through onBackPressed so it gets the same loading and unsaved-data
            // checks as the back key.
            android.R.id.home -> onBackPressed()
            R.id.last_three_trainings_training_summary_menu -> {
                sendLastThreeTrainingsClickToAnalytics()

                // Looking up the tag first keeps a second dialog from being stacked when one is
                // already showing.
                supportFragmentManager.findFragmentByTag("lastTrainingsInfoDialogFragment")
                    ?: LastTrainingsInfoDialogFragment.newInstance(
                        exerciseUniqueName = intentData.exercise.uniqueName,
                        exerciseDefaultName = intentData.exercise.name,
                        liftWeight = currentLiftWeightInKilograms,
                        systemOfMeasurement = sessionData.user.preferredSystemOfMeasurement,
                        currentTrainingHighestMPV = currentBestMainVelocity
                    ).show(supportFragmentManager, "lastTrainingsInfoDialogFragment")
            }
        }
        // Always defers to the superclass, even for handled items.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back is blocked while a save is in progress, leaves directly when nothing was recorded, and
     * otherwise asks for confirmation.
     */
    override fun onBackPressed() {
        when {
            binding.loadingProgressBarTrainingSummary.isShowing -> {
                showSnackbar(
                    binding.root,
                    R.string.vitruve_loading_please_wait
                )
            }
            repetitionsAdapter.isEmpty -> {
                // Leaving with no sets keeps the previous screens, unlike the leave confirmation,
                // which dismisses them.
                finishTrainingSummaryActivity(shouldDismissPreviousScreens = false)
            }
            else -> leaveWithoutSavingAlert()
        }
    }

    /**
     * Weight and slider go into the Bundle, but the training sets are parked in the view model,
     * which outlives a configuration change.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putSerializable("liftWeight", currentLiftWeightInKilograms)
            putFloat("weightToLiftSliderValue", binding.weightToLiftSliderTrainingSummary.value)
            trainingSummaryViewModel.saveTrainingSets(repetitionsAdapter.trainingSets())
        }
    }

    /**
     * Runs after onCreate, so the adapter and views already exist and can be refilled here.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        (savedInstanceState.getSerializable("liftWeight") as? BigDecimal)?.let {
            currentLiftWeightInKilograms = it
            setUpCurrentLoadItem()
        }
        // Setting the slider from code raises its change listener with fromUser false, which skips
        // the text field, so the text is written explicitly below.
        binding.weightToLiftSliderTrainingSummary.value =
            savedInstanceState.getFloat("weightToLiftSliderValue", 0f)
        binding.weightToLiftEditTextTrainingSummary.setText(
            binding.weightToLiftSliderTrainingSummary.value.toInt().toString()
        )

        // The parked sets replace the adapter content and are then cleared from the view model, so
        // a later restore does not reuse them.
        repetitionsAdapter.reloadingData {
            val trainingSets = trainingSummaryViewModel.savedTrainingSets()
            repetitionsAdapter.replaceTrainingSets(trainingSets)
            trainingSummaryViewModel.cleanTrainingSets()
        }
        // The cached bests are not part of the saved state, so they are recomputed from the
        // restored sets.
        recalculateAndUpdateHighestValues()
    }

    /**
     * setUpRepetitionsList has to run before any step that touches repetitionsAdapter, and the
     * observers are registered last.
     */
    private fun setUpUi() {
        startDate = Date()

        setUpExerciseInfo()
        setUpRepetitionsList()

        setUpCurrentLoadItem()
        setUpOneRmItem()
        setUpRestItem()
        setUpEndButtonAction()
        setUpTrainingSettingsButton()
        setUpWeightToLiftTextFieldAction()
        setUpWeightToLiftSliderAction()
        setUpCurrentLoadButtonAction()
        setUpStartButtonClick()
        observeTrainingSave()
        observeRecordStopwatchTime()
    }

    /**
     * Loads the exercise icon into the action bar logo when a non-empty icon path exists,
     * otherwise uses the default logo, and picks the title.
     */
    private fun setUpExerciseInfo() {
        intentData.exercise.iconPath?.takeIf { it.isNotEmpty() }?.let {
            val exerciseStorageReference = trainingSummaryViewModel.exerciseFile(it)
            GlideApp.with(this)
                .asDrawable()
                .load(exerciseStorageReference)
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        supportActionBar?.setLogo(resource)
                    }

                    // Nothing to release: the logo is set straight on the action bar rather than
                    // in a view owned by this target.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } ?: supportActionBar?.setLogo(R.drawable.ic_vitruve_v)

        // When id and uniqueName differ, the title comes from the localized string for a known
        // unique name, falling back to the stored name.
        supportActionBar?.title =
            if (intentData.exercise.id != intentData.exercise.uniqueName) {
                val exerciseName = ExerciseName.createFromExerciseUniqueName(
                    intentData.exercise.uniqueName
                )
                    ?.let {
                        ResourcesCompat(this)
                            .getString(it.getStringResourceId())
                    }
                    ?: intentData.exercise.name
                // An empty name shows a dash so the title is never blank.
                exerciseName.ifEmpty { "-" }
            } else {
                intentData.exercise.name.ifEmpty { "-" }
            }
    }

    /**
     * With no sets the screen closes at once; otherwise a three-way dialog offers cancel, discard
     * or save.
     */
    private fun setUpEndButtonAction() = binding.endButtonTrainingSummary.setOnClickListener {
        hideKeyboardAndClearFocus()
        if (repetitionsAdapter.isEmpty) {
            // Empty trainings are reported with subtype Empty, all others with Full.
            sendEndTrainingToAnalytics(subType = "Empty")
            finishTrainingSummaryActivity(shouldDismissPreviousScreens = true)
        } else {
            VitruveAlertDialogBuilder(this)
                .setTitle(R.string.vitruve_save_training_action_question)
                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
                .setNeutralButton(R.string.vitruve_discard) { dialog, _ ->
                    dialog.dismiss()
                    // Discarding opens the leave confirmation, so the user confirms twice before
                    // losing the recorded sets.
                    leaveWithoutSavingAlert()
                    sendEndTrainingToAnalytics(subType = "Full")
                }
                .setPositiveButton(R.string.vitruve_save_action) { dialog, _ ->
                    dialog.dismiss()
                    sendEndTrainingToAnalytics(subType = "Full")
                    // The progress bar stays visible until observeTrainingSave hides it, and while
                    // it shows onBackPressed refuses to leave.
                    binding.loadingProgressBarTrainingSummary.show()

                    // Compares this training's best with the stored maximum, and stores it only
                    // when it is higher or nothing is stored yet.
                    checkIfUserMadeARmRecord(currentBest1RM)

                    // The same sets feed both the computed training details and the saved
                    // training, so the two cannot disagree.
                    val trainingSets = repetitionsAdapter.trainingSets()
                    val thisTrainingDetails =
                        TrainingUtils.trainingDetailsForConcentricRepetitions(
                            trainingSets,
                            sessionData.user.mainVelocityMetric
                        )

                    // Arguments are positional, so their order must follow the NewTraining
                    // constructor exactly.
                    val training = NewTraining(
                        startDate,
                        Date(), // End date
                        intentData.exercise.id,
                        intentData.exercise.uniqueName,
                        thisTrainingDetails.fastestPeakVelocity,
                        thisTrainingDetails.fastestAverageVelocity,
                        thisTrainingDetails.highestMeanPower,
                        thisTrainingDetails.highestLiftWeight,
                        thisTrainingDetails.highestPeakPower,
                        thisTrainingDetails.highestPeakForce,
                        thisTrainingDetails.highestOneRepetitionMaximum,
                        sessionData.user.getCurrentWeight().value,
                        sessionData.user.mainVelocityMetric,
                        trainingSets
                    )
                    // The outcome arrives asynchronously through saveTrainingResult, handled in
                    // observeTrainingSave.
                    trainingSummaryViewModel.saveTraining(training)
                }
                .show()
        }
    }

    /**
     * Opens the training settings screen for this exercise and records the eccentric preference
     * first for later comparison.
     */
    private fun setUpTrainingSettingsButton() =
        binding.settingsButtonTrainingSummary.setOnClickListener {
            hideKeyboardAndClearFocus()
            TrainingSettingsActivityIntent(
                this,
                data = TrainingSettingsActivityIntent.Data(
                    exercise = intentData.exercise,
                    hasEccentricRepetitions = repetitionsAdapter.hasEccentricRepetitions()
                )
            ).apply {
                // Taken before launch so the settings result handler compares against the value in
                // effect when settings opened.
                hasEccentricRepetitionsBeforeTrainingSettings =
                    AppPreferencesFactory.create(this@TrainingSummaryActivity)
                        .showEccentricRepetitionsForUser(currentUserId)
                // Reorders an existing settings activity to the front instead of stacking a new
                // one.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                trainingSettingsLauncher.launch(this)
            }
        }

    /**
     * Builds the list of sets and repetitions and wires the tap menus for editing and deleting
     * them.
     */
    private fun setUpRepetitionsList() {
        binding.repetitionsRecyclerViewTrainingSummary.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter instance comes from the dependency injector rather than being constructed
        // here.
        repetitionsAdapter = getInjected(TrainingSummaryAdapter::class)

        // The favourite formula is used when one is marked; otherwise the first one, or null for
        // an exercise with no formulas.
        repetitionsAdapter.setInfo(
            exerciseFormula =
                intentData.exercise.formulas.find { it.isFavourite }
                    ?: intentData.exercise.formulas.firstOrNull(),
            thresholdOneRepetitionMaximum1RM = intentData.exercise.oneRepMaxVelocityThreshold,
            preferredSystemOfMeasurement = sessionData.user.preferredSystemOfMeasurement,
            showEccentricRepetitions = AppPreferencesFactory.create(this)
                .showEccentricRepetitionsForUser(currentUserId),
            mainVelocityMetric = sessionData.user.mainVelocityMetric,
            callback = object : SectionedRecyclerViewCallback {
                // A tap on a repetition offers editing its main velocity, editing its set's
                // weight, or deleting it.
                override fun onItemClick(adapterPosition: Int, setIndex: Int, repetitionIndex: Int) {
                    hideKeyboardAndClearFocus()
                    VitruveAlertDialogBuilder(this@TrainingSummaryActivity)
                        .setTitle(R.string.vitruve_options)
                        .setItems(
                            arrayOf(
                                ResourcesCompat(this@TrainingSummaryActivity).getString(
                                    when (sessionData.user.mainVelocityMetric) {
                                        // The first option's label names whichever velocity metric
                                        // the user has chosen.
                                        MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> R.string.vitruve_change_mean_propulsive_velocity_action
                                        MainVelocityMetric.AVERAGE_VELOCITY -> R.string.vitruve_change_mean_velocity_action
                                    }
                                ),
                                ResourcesCompat(this@TrainingSummaryActivity)
                                    .getString(R.string.vitruve_change_set_lift_weight_action),
                                ResourcesCompat(this@TrainingSummaryActivity)
                                    .getString(R.string.vitruve_delete_action)
                            )
                        ) { _, which ->
                            when (which) {
                                // Choices are matched by position, so the order of the items array
                                // above must stay in step with these branches.
                                0 ->
                                    promptUserToEditMainVelocity(setIndex, repetitionIndex)
                                1 ->
                                    promptUserToEditSetLiftWeight(setIndex)
                                // After deletion the bests are recomputed outside the reload
                                // block, which lowers them if the removed repetition held the
                                // maximum.
                                2 -> {
                                    repetitionsAdapter.reloadingData {
                                        repetitionsAdapter.removeRepetition(setIndex, repetitionIndex)
                                        sendDeleteRepClickToAnalytics()
                                    }
                                    recalculateAndUpdateHighestValues()
                                }
                            }
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
                        .show()
                }

                // A long press behaves exactly like a tap.
                override fun onItemLongClick(adapterPosition: Int, setIndex: Int, repetitionIndex: Int) {
                    hideKeyboardAndClearFocus()
                    onItemClick(adapterPosition, setIndex, repetitionIndex)
                }

                // A tap on a set header offers editing the set's weight or deleting the whole set.
                override fun onSectionClick(adapterPosition: Int, setIndex: Int) {
                    hideKeyboardAndClearFocus()
                    VitruveAlertDialogBuilder(this@TrainingSummaryActivity)
                        .setTitle(R.string.vitruve_options)
                        .setItems(
                            arrayOf(
                                ResourcesCompat(this@TrainingSummaryActivity)
                                    .getString(R.string.vitruve_change_set_lift_weight_action),
                                ResourcesCompat(this@TrainingSummaryActivity)
                                    .getString(R.string.vitruve_delete_action)
                            )
                        ) { _, which ->
                            when (which) {
                                // Positions match the two-item array above: 0 edits weight, 1
                                // deletes the set.
                                0 ->
                                    promptUserToEditSetLiftWeight(setIndex)
                                1 -> {
                                    repetitionsAdapter.reloadingData {
                                        repetitionsAdapter.removeSet(setIndex)
                                    }
                                    sendDeleteSetClickToAnalytics()
                                    recalculateAndUpdateHighestValues()
                                }
                            }
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
                        .show()
                }

                // A long press on a header behaves exactly like a tap.
                override fun onSectionLongClick(adapterPosition: Int, setIndex: Int) {
                    hideKeyboardAndClearFocus()
                    onSectionClick(adapterPosition, setIndex)
                }
            }
        )

        binding.repetitionsRecyclerViewTrainingSummary.adapter = repetitionsAdapter
        // A maximum of zero for view type 1 keeps discarded holders of that type out of the shared
        // pool, so each such row gets a newly created view.
        binding.repetitionsRecyclerViewTrainingSummary.recycledViewPool
            .setMaxRecycledViews(
                1,
                0
            )
    }

    /**
     * Shows the load for the next set, converted and formatted for the user's unit system; called
     * again whenever the weight changes.
     */
    private fun setUpCurrentLoadItem() {
        binding.layoutCurrentLoadTrainingSummaryItem.apply {
            titleTextViewTrainingSummaryItem.text =
                ResourcesCompat(this@TrainingSummaryActivity)
                    .getString(
                        R.string.vitruve_current_load
                    )
            buttonImageViewTrainingSummaryItem.apply {
                // The arrow is not clickable, so taps fall through to the card root, whose
                // listener opens the weight picker.
                isClickable = false
                isFocusable = false
                setImageDrawable(
                    ResourcesCompat(this@TrainingSummaryActivity)
                        .getDrawable(
                            R.drawable.ic_expand
                        )
                )
            }
            // The unit label follows the user's preferred system; the value below is formatted by
            // the view model from kilograms.
            unitTextViewTrainingSummaryItem.text =
                when (sessionData.user.preferredSystemOfMeasurement) {
                    SystemOfMeasurement.METRIC -> "kg"
                    SystemOfMeasurement.IMPERIAL -> "lb"
                }
            dataTextViewTrainingSummaryItem.text =
                trainingSummaryViewModel.convertAndFormat(
                    UnitWithValue.SIWeight(
                        currentLiftWeightInKilograms
                    ),
                    false,
                    2,
                    2
                )
        }
    }

    /**
     * Configures the 1RM card, whose chevron toggles the percentage slider panel.
     */
    private fun setUpOneRmItem() {
        binding.layoutOneRmTrainingSummaryItem.apply {
            titleTextViewTrainingSummaryItem.text =
                ResourcesCompat(this@TrainingSummaryActivity)
                    .getString(
                        R.string.vitruve_one_repetition_maximum
                    )
            buttonImageViewTrainingSummaryItem.apply {
                setColorFilter(
                    ResourcesCompat(this@TrainingSummaryActivity)
                        .getColor(R.color.white),
                    PorterDuff.Mode.SRC_IN
                )
                // 180 degrees marks the panel as collapsed and 0 as expanded; the click handler
                // below keeps rotation and panel visibility in step.
                rotation = 180f
                setImageDrawable(
                    ResourcesCompat(this@TrainingSummaryActivity)
                        .getDrawable(
                            R.drawable.ic_chevron_down
                        )
                )
                setOnClickListener {
                    if (binding.sliderItemLinearLayoutTrainingSummary.visibility == View.VISIBLE) {
                        rotation = 180f
                        hideSliderLayout()
                    } else {
                        rotation = 0f
                        showSliderLayout()
                    }
                }
            }
            // A tap on the wider action area is forwarded to the chevron, with a brief pressed
            // state so the icon shows feedback.
            buttonActionAreaViewTrainingSummaryItem.setOnClickListener {
                binding.layoutOneRmTrainingSummaryItem.buttonImageViewTrainingSummaryItem.apply {
                    performClick()
                    isPressed = true
                    invalidate()
                    isPressed = false
                    invalidate()
                }
            }
        }
    }

    /**
     * Only the title is set here; the value is filled by observeRecordStopwatchTime.
     */
    private fun setUpRestItem() {
        binding.layoutRestTrainingSummaryItem.apply {
            titleTextViewTrainingSummaryItem.text =
                ResourcesCompat(this@TrainingSummaryActivity)
                    .getString(
                        R.string.vitruve_rest
                    )
        }
    }

    /**
     * Slider moves update the percentage text and the lift-weight label; releasing the slider logs
     * the chosen percentage.
     */
    private fun setUpWeightToLiftSliderAction() {
        binding.weightToLiftSliderTrainingSummary.addOnChangeListener { _, value, fromUser ->
            val integerValue = value.roundToInt()

            // Only user drags write the text; writing it triggers the text watcher, which sets the
            // slider from code and would otherwise loop back here.
            if (fromUser) {
                binding.weightToLiftEditTextTrainingSummary.setText(
                    integerValue.toString()
                )
            }

            // The label shows the best 1RM scaled by the rounded percentage, e.g. 80 for a value
            // of 79.6.
            runOnUiThread { updateLiftWeightLabel(integerValue) }
        }

        binding.weightToLiftSliderTrainingSummary.addOnSliderTouchListener(object :
            Slider.OnSliderTouchListener {
            @SuppressLint("RestrictedApi")
            override fun onStopTrackingTouch(slider: Slider) {
                sendPercentageChangedRecordToAnalytics()
            }

            @SuppressLint("RestrictedApi")
            override fun onStartTrackingTouch(slider: Slider) {
            }
        })
    }

    /**
     * Parses the typed percentage into the slider value, falling back to 0 for anything the view
     * model's check rejects or that cannot be parsed.
     */
    private fun setUpWeightToLiftTextFieldAction() {
        binding.weightToLiftEditTextTrainingSummary.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editableObject: Editable?) {
                try {
                    // Empty or non-integer text throws in toInt and is handled in the catch block
                    // below.
                    val percentage = editableObject?.toString()?.toInt()?.toFloat() ?: 0f
                    // Values the view model's percentage check accepts move the slider; any other
                    // number resets it to 0.
                    if (trainingSummaryViewModel.validatePercentage0to100(percentage)) {
                        binding.weightToLiftSliderTrainingSummary.value = percentage
                    } else {
                        binding.weightToLiftSliderTrainingSummary.value = 0f
                    }
                } catch (error: Throwable) {
                    Firebase.crashlytics.recordException(error)
                    Log.e(TAG, error.message ?: "")
                    binding.weightToLiftSliderTrainingSummary.value = 0f
                }
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }
        })

        // The Done key hides the keyboard and clears focus; returning false leaves the default
        // editor action handling in place.
        binding.weightToLiftEditTextTrainingSummary.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboardAndClearFocus()
            }
            false
        }
    }

    /**
     * Taps anywhere on the current load card open the weight picker.
     */
    private fun setUpCurrentLoadButtonAction() =
        binding.layoutCurrentLoadTrainingSummaryItem.root.setOnClickListener {
            goToWeightScreenAction()
        }

    /**
     * Starts a new set: resets the rest stopwatch and opens the training screen with the current
     * load and the user's stored settings.
     */
    private fun setUpStartButtonClick() = binding.startButtonTrainingSummary.setOnClickListener {
        hideKeyboardAndClearFocus()

        sendStartClickRecordToAnalytics()

        // Reset before launch; the stopwatch starts again only when the training screen returns.
        trainingSummaryViewModel.resetRecordStopwatch()

        // Every setting is read from the user's preferences at click time, so changes made in the
        // settings screen apply to the next set.
        TrainingScreenActivityIntent(
            this,
            data = TrainingScreenActivityIntent.Data(
                exercise = intentData.exercise,
                liftWeightInKilograms = currentLiftWeightInKilograms,
                fatigueSettings = AppPreferencesFactory.create(this)
                    .fatigueSettingsForUser(currentUserId),
                feedbackOption = AppPreferencesFactory.create(this)
                    .feedbackOptionForUser(currentUserId),
                useFeedbackSettings = AppPreferencesFactory.create(this)
                    .useFeedbackForUser(currentUserId),
                saveEccentricRepetitions = AppPreferencesFactory.create(this)
                    .showEccentricRepetitionsForUser(currentUserId),
                velocityZonesRangeConfiguration = AppPreferencesFactory.create(this).velocityZones(currentUserId),
                metricsConfiguration = AppPreferencesFactory.create(this)
                    .getMetricsConfiguration(currentUserId)
            )
        ).apply {
            // Reorders an existing training screen to the front instead of creating another one.
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            trainingScreenLauncher.launch(this)
        }
    }

    /**
     * Points out, once, the first repetition that has no 1RM estimate, using a tap-target overlay.
     */
    private fun featureDiscoveryOneRepetitionMaximumNull(
        nullOneRepetitionMaximum1RMIndex: Int
    ) {
        // A negative index means the adapter found no such repetition, so nothing is shown.
        if (nullOneRepetitionMaximum1RMIndex < 0) return

        binding.repetitionsRecyclerViewTrainingSummary
            .scrollToPosition(nullOneRepetitionMaximum1RMIndex)

        // The delay lets the scroll finish and the row be laid out; if the row view is still not
        // attached, the overlay is skipped.
        Utils.runAfterDelay(500L) {
            val layoutManager =
                binding.repetitionsRecyclerViewTrainingSummary.layoutManager
                    ?: return@runAfterDelay
            val viewForFeatureDiscovery =
                layoutManager.findViewByPosition(nullOneRepetitionMaximum1RMIndex)
                    ?: return@runAfterDelay

            val locationOnScreen = IntArray(2)
            viewForFeatureDiscovery.getLocationOnScreen(locationOnScreen)
            val xPos = locationOnScreen[0]
            val yPos = locationOnScreen[1]
            // The target covers the rightmost 72 dp of the row; for a row at x 0 and 1080 px wide
            // on a 3x screen, the bounds run from 864 to 1080.
            val bounds = Rect(
                xPos + viewForFeatureDiscovery.width - Utils.dpToPx(72),
                yPos,
                xPos + viewForFeatureDiscovery.width,
                yPos + viewForFeatureDiscovery.height
            )
            TapTargetView.showFor(
                this,
                TapTarget.forBounds(
                    bounds,
                    ResourcesCompat(this@TrainingSummaryActivity)
                        .getString(
                            R.string.vitruve_one_repetition_maximum_null_explanation_title
                        ),
                    ResourcesCompat(this@TrainingSummaryActivity)
                        .getString(
                            R.string.vitruve_one_repetition_maximum_null_explanation_subtitle
                        )
                )
                    .transparentTarget(true)
                    .cancelable(true)
                    .targetRadius(32),
                object : TapTargetView.Listener() {
                    // Dismissal stores the shown flag for this user, which
                    // checkIfDidShowNullRepetitionMaximumAlert reads to avoid showing it again.
                    override fun onTargetDismissed(view: TapTargetView?, userInitiated: Boolean) {
                        super.onTargetDismissed(view, userInitiated)
                        AppPreferencesFactory.create(this@TrainingSummaryActivity)
                            .setDidShowNullOneRepetitionMaximumAlertForUser(currentUserId)
                    }
                }
            )
        }
    }

    /**
     * Asks for a new weight for one set; the input is validated on every change by trying the view
     * model conversion.
     */
    private fun promptUserToEditSetLiftWeight(setIndex: Int) {
        val inputView = EditText(this).apply {
            setUpForDecimalNumbersInput()
            setHint(R.string.vitruve_new_lift_weight)
            imeOptions = EditorInfo.IME_ACTION_DONE

            // A conversion that returns null marks the field with an error, which both the Save
            // button and the Done key treat as invalid.
            afterTextChanged { input ->
                error = if (trainingSummaryViewModel.convertValue(UnitWithValue.InputWeight(input.orEmpty())) == null) {
                    ResourcesCompat(this@TrainingSummaryActivity)
                        .getString(R.string.vitruve_new_lift_weight)
                } else {
                    null
                }
            }
        }

        val dialog = VitruveAlertDialogBuilder(this)
            .setTitle(R.string.vitruve_change_set_lift_weight_action)
            .setView(inputView)
            .setPositiveButton(R.string.vitruve_save_action) { dialog, _ ->
                if (inputView.error != null || inputView.text.isEmpty()) {
                    // Invalid or empty input closes the dialog without changing anything.
                    dialog.cancel()
                } else {
                    // The text is converted again inside changeSetLiftWeight, which drops it if
                    // the conversion now fails.
                    changeSetLiftWeight(inputView.text.toString(), setIndex)
                    recalculateAndUpdateHighestValues()
                    dialog.dismiss()
                }
            }
            .show()

        // The keyboard is raised only after the dialog is showing so the field can take focus.
        inputView.showKeyboardAfterPresentingAlert()

        // The Done key applies the same checks as Save; returning false leaves default editor
        // handling in place.
        inputView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (inputView.error != null || inputView.text.isEmpty()) {
                    dialog.cancel()
                } else {
                    changeSetLiftWeight(inputView.text.toString(), setIndex)
                    recalculateAndUpdateHighestValues()
                    dialog.dismiss()
                }
            }
            false
        }
    }

    /**
     * Asks for a new main velocity for one repetition, with the same live validation and save
     * rules as the weight prompt.
     */
    private fun promptUserToEditMainVelocity(setIndex: Int, repetitionIndex: Int) {
        val inputView = EditText(this).apply {
            setHint(R.string.vitruve_new_velocity)
            setUpForDecimalNumbersInput()
            imeOptions = EditorInfo.IME_ACTION_DONE

            // Input that the view model cannot convert to a speed shows an error and blocks
            // saving.
            afterTextChanged { input ->
                error = if (trainingSummaryViewModel.convertValue(UnitWithValue.InputSpeed(input.orEmpty())) == null) {
                    ResourcesCompat(this@TrainingSummaryActivity)
                        .getString(R.string.vitruve_new_velocity)
                } else {
                    null
                }
            }
        }

        // Unlike the weight prompt, this dialog also has an explicit cancel button.
        val dialog = VitruveAlertDialogBuilder(this)
            .setTitle(R.string.vitruve_change_velocity_action)
            .setView(inputView)
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(R.string.vitruve_save_action) { dialog, _ ->
                if (inputView.error != null || inputView.text.isEmpty()) {
                    dialog.cancel()
                } else {
                    // changeMainVelocityForRepetition recomputes the highest values itself.
                    changeMainVelocityForRepetition(
                        inputView.text.toString(),
                        setIndex,
                        repetitionIndex
                    )
                    dialog.dismiss()
                }
            }
            .show()

        inputView.showKeyboardAfterPresentingAlert()

        // Done mirrors the Save button so either path applies the same validation.
        inputView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (inputView.error != null || inputView.text.isEmpty()) {
                    dialog.cancel()
                } else {
                    changeMainVelocityForRepetition(
                        inputView.text.toString(),
                        setIndex,
                        repetitionIndex
                    )
                    dialog.dismiss()
                }
            }
            false
        }
    }

    /**
     * Confirms leaving with unsaved sets; confirming finishes and asks the caller to dismiss the
     * previous screens too.
     */
    private fun leaveWithoutSavingAlert() {
        VitruveAlertDialogBuilder(this)
            .setTitle(R.string.vitruve_attention)
            .setMessage(R.string.vitruve_leave_training_with_repetitions)
            .setIcon(R.drawable.ic_baseline_warning_24)
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(R.string.vitruve_leave_action) { dialog, _ ->
                sendDiscardSaveTrainingToAnalytics()
                dialog.dismiss()
                finishTrainingSummaryActivity(shouldDismissPreviousScreens = true)
            }
            .show()
    }

    /**
     * Reacts to the save result: null is ignored, success reports records and closes the screen
     * after the success message, and errors are shown while the screen stays open.
     */
    private fun observeTrainingSave() =
        trainingSummaryViewModel.saveTrainingResult.observe(this) {
            when (it) {
                null -> {}
                is ResultWithError.Success -> {
                    sendSaveTrainingToAnalytics()
                    // The saved training's id, which may be null, goes into the records sent with
                    // the stored encoder id.
                    trainingSummaryViewModel.addRecordsToAnalytics(
                        addRecordsEntity = getAddRecordEntity(it.successValueOrNull),
                        encoderId = encoderId
                    )
                    // Flags that this user now has a new training, keyed by the session user's id.
                    AppPreferencesFactory.create(this)
                        .setDidUserHaveNewTraining(sessionData.user.id, true)
                    binding.loadingProgressBarTrainingSummary.hide()
                    // The screen closes only when the success message is dismissed, dismissing the
                    // previous screens too.
                    showSuccess(
                        R.string.vitruve_success_saving_training,
                        onDismiss = {
                            finishTrainingSummaryActivity(shouldDismissPreviousScreens = true)
                        },
                        onShow = null
                    )
                }
                is ResultWithError.Error -> {
                    // On failure the progress bar is hidden so back and the buttons work again,
                    // and the sets remain for another try.
                    binding.loadingProgressBarTrainingSummary.hide()
                    showError(it.errorValue)
                }
            }
        }

    /**
     * Builds the three record lists sent after a save; all three entries share one timestamp so
     * they line up.
     */
    private fun getAddRecordEntity(trainingId: String?): AddRecordsEntity {
        val currentDateTimestamp = FirestoreTimestamp(Date())
        // Battery level is divided by 100, so 85 becomes 0.85; without a current encoder the value
        // is null.
        return AddRecordsEntity(
            locations = arrayListOf(
                LocationsEntity(
                    currentDateTimestamp,
                    getIP()
                )
            ),
            userRecords = arrayListOf(
                UserRecordsEntity(
                    currentDateTimestamp,
                    currentUserId
                )
            ),
            trainingRecords = arrayListOf(
                TrainingRecordsEntity(
                    currentDateTimestamp,
                    currentUserId,
                    trainingId,
                    trainingSummaryViewModel.currentEncoder?.batteryLevel?.toDouble()
                        ?.div(100)
                )
            )
        )
    }

    /**
     * Hides the keyboard for both the text field and the root view and drops the field's focus, so
     * no dialog or new screen opens with the keyboard up.
     */
    private fun hideKeyboardAndClearFocus() {
        hideKeyboard(binding.weightToLiftEditTextTrainingSummary)
        hideKeyboard(binding.root)
        binding.weightToLiftEditTextTrainingSummary.clearFocus()
    }

    /**
     * Applies a changed eccentric preference to the list: turning it on only changes the adapter
     * flag, turning it off also removes eccentric repetitions already recorded.
     */
    private fun updateEccentricSetting() {
        val shouldShowEccentricRepetitions = AppPreferencesFactory.create(this)
            .showEccentricRepetitionsForUser(currentUserId)

        if (shouldShowEccentricRepetitions) {
            repetitionsAdapter.reloadingData {
                repetitionsAdapter.setShowEccentricRepetitions(showEccentricRepetitions = true)
            }
        } else {
            repetitionsAdapter.reloadingData {
                // Removal is skipped on an empty adapter; the flag is still updated.
                if (!repetitionsAdapter.isEmpty) {
                    repetitionsAdapter.removeEccentricRepetitions()
                }
                repetitionsAdapter.setShowEccentricRepetitions(showEccentricRepetitions = false)
            }
        }
    }

    /**
     * Shows the missing-1RM hint only when it was never dismissed for this user and the new set
     * has at least one repetition without a 1RM.
     */
    private fun checkIfDidShowNullRepetitionMaximumAlert(
        repetitions: List<NewTrainingRepetition>
    ) {
        // Both checks are lambdas so the repetition scan runs only when the preference check
        // passes, because && stops at a false first operand.
        val shouldShowFeatureDiscoveryForNullOneRepetitionMaximum = {
            !AppPreferencesFactory.create(this).didShowNullOneRepetitionMaximumAlertForUser(
                currentUserId
            )
        }
        val haveNullRepetitions = {
            repetitions.any { it.oneRepetitionMaximum1RMWeight == null }
        }
        if (shouldShowFeatureDiscoveryForNullOneRepetitionMaximum() && haveNullRepetitions()) {
            featureDiscoveryOneRepetitionMaximumNull(
                repetitionsAdapter.firstNullOneRepetitionMaximumRepetitionIndex()
            )
        }
    }

    /**
     * Used by every exit path; the result is always RESULT_CANCELED, and the boolean extra tells
     * the caller whether to close the screens beneath too.
     */
    @VisibleForTesting
    fun finishTrainingSummaryActivity(shouldDismissPreviousScreens: Boolean) {
        val data = Intent()
        data.putExtra("shouldDismissPreviousScreens", shouldDismissPreviousScreens)
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }

    /**
     * Turns the slider percentage into a weight from the best 1RM and shows it converted for the
     * user's units.
     */
    private fun updateLiftWeightLabel(percentage: Int) {
        if (currentBest1RM != null) {
            // The percentage becomes a scale-2 fraction, e.g. 80 gives 0.80, and a best 1RM of
            // 100.00 gives 80.0000, rounded HALF_UP to 80.00.
            val currentLiftWeightValue = currentBest1RM!!
                .multiply(
                    BigDecimal
                        .valueOf(percentage.toLong())
                        .setScale(2, RoundingMode.HALF_UP) / BigDecimal("100.00")
                )
                .setScale(2, RoundingMode.HALF_UP)
            binding.weightToLiftTextViewTrainingSummary.text =
                trainingSummaryViewModel.convertAndFormat(
                    UnitWithValue.SIWeight(currentLiftWeightValue),
                    true
                )
        } else {
            // Without a best 1RM there is nothing to take a percentage of, so the no-data string
            // is shown.
            binding.weightToLiftTextViewTrainingSummary.setText(R.string.vitruve_no_data)
        }
    }

    /**
     * Single place where the cached bests are refreshed from the adapter; every edit, deletion,
     * restore and new set calls it.
     */
    private fun recalculateAndUpdateHighestValues() {
        currentBest1RM = repetitionsAdapter.highestOneRepetitionMaximum()
        currentBestMainVelocity = repetitionsAdapter.highestVelocity()

        updateHighestValues()
    }

    /**
     * Runs on the UI thread because it writes views and may be reached from callbacks.
     */
    private fun updateHighestValues() = runOnUiThread {
        // The 1RM value is only written when a best exists.
        currentBest1RM?.let { biggestRM ->
            binding.layoutOneRmTrainingSummaryItem.dataTextViewTrainingSummaryItem.text =
                trainingSummaryViewModel.convertAndFormat(UnitWithValue.SIWeight(biggestRM), false, 2, 2)
        }
        binding.layoutOneRmTrainingSummaryItem.unitTextViewTrainingSummaryItem.text =
            when (sessionData.user.preferredSystemOfMeasurement) {
                SystemOfMeasurement.METRIC -> "kg"
                SystemOfMeasurement.IMPERIAL -> "lb"
            }

        // Re-derives the lift-weight label from the current slider position so it follows the new
        // best 1RM.
        updateLiftWeightLabel(binding.weightToLiftSliderTrainingSummary.value.roundToInt())
    }

    /**
     * Converts the typed weight through the view model and applies it to the whole set; input that
     * fails conversion changes nothing.
     */
    private fun changeSetLiftWeight(liftWeight: String, setIndex: Int) {
        val newWeightInKilograms = trainingSummaryViewModel
            .convertValue(
                UnitWithValue.InputWeight(liftWeight)
            ) ?: return
        repetitionsAdapter.reloadingData {
            repetitionsAdapter.changeTrainingSetLiftWeight(setIndex, newWeightInKilograms)
        }
        recalculateAndUpdateHighestValues()
    }

    /**
     * Converts the typed speed through the view model and writes it into the chosen repetition;
     * input that fails conversion changes nothing.
     */
    private fun changeMainVelocityForRepetition(
        mainVelocityInput: String,
        setIndex: Int,
        repetitionIndex: Int
    ) {
        val newRepetitionMainVelocityInMS = trainingSummaryViewModel.convertValue(
            UnitWithValue.InputSpeed(mainVelocityInput)
        ) ?: return
        repetitionsAdapter.reloadingData {
            repetitionsAdapter.changeRepetitionMeanPropulsiveVelocity(
                setIndex,
                repetitionIndex,
                newRepetitionMainVelocityInMS
            )
        }
        recalculateAndUpdateHighestValues()
    }

    /**
     * Compares this training's best 1RM with the stored maximum for the user and exercise; a
     * stored maximum exists when the preference returns non-null.
     */
    private fun checkIfUserMadeARmRecord(biggestROMValueFromSet: BigDecimal?) {
        val maxRm = AppPreferencesFactory.create(this)
            .getMaxRm(currentUserId, intentData.exercise.id)

        if (maxRm != null) {
            // With a stored maximum but no 1RM in this training, nothing is compared or written.
            biggestROMValueFromSet ?: return
            // Strictly greater only: a stored 100.0 and a best of 105.50 count as a record and are
            // stored, while an equal value is ignored.
            if (biggestROMValueFromSet.toDouble() > maxRm) {
                sendPerformRecordToAnalytics(biggestROMValueFromSet)
                AppPreferencesFactory.create(this)
                    .setMaxRm(currentUserId, biggestROMValueFromSet.toDouble(), intentData.exercise.id)
            }
        } else {
            // First training for this exercise: the best is stored as the maximum without a record
            // event, and that best may itself be null.
            AppPreferencesFactory.create(this)
                .setMaxRm(currentUserId, biggestROMValueFromSet?.toDouble(), intentData.exercise.id)
        }
    }

    /**
     * Logs the slider percentage once the user lifts their finger, not on every intermediate
     * value.
     */
    private fun sendPercentageChangedRecordToAnalytics() {
        val data = Bundle().apply {
            putString("uid", sessionData.uid)
            putDouble(
                "percentage",
                binding.weightToLiftSliderTrainingSummary.value.toDouble()
            )
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.RESUME_SESSION_SET_PERCENTAGE_EVENT.title,
            data
        )
    }

    private fun sendStartClickRecordToAnalytics() {
        val data = Bundle().apply {
            putString("uid", sessionData.uid)
            putString("exercise", intentData.exercise.id)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.RESUME_SESSION_START_SET_EVENT.title,
            data
        )
    }

    /**
     * The click parameter names which weight control was used; goToWeightScreenAction passes the
     * WEIGHT type.
     */
    private fun sendWeightChangeClickToAnalytics(clickParam: String) {
        val data = Bundle().apply {
            putString("weight_subtype", clickParam)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.RESUME_SESSION_ON_CLICK_EVENT.title,
            data
        )
    }

    /**
     * Sends an event with an empty Bundle; the event name alone identifies the action.
     */
    @VisibleForTesting
    fun sendDeleteRepClickToAnalytics() {
        val data = Bundle()
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.RESUME_SESSION_DELETE_REP_EVENT.title,
            data
        )
    }

    private fun sendDeleteSetClickToAnalytics() {
        val data = Bundle()
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.RESUME_SESSION_SET_ACTION_DELETE_EVENT.title,
            data
        )
    }

    private fun sendLastThreeTrainingsClickToAnalytics() {
        val data = Bundle()
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.RESUME_SESSION_SET_ACTION_LAST_THREE_TRAININGS_EVENT.title,
            data
        )
    }

    private fun sendDiscardSaveTrainingToAnalytics() {
        val data = Bundle().apply {
            putString("uid", sessionData.uid)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.SAVE_WORKOUT_DISCARD_EVENT.title,
            data
        )
    }

    private fun sendSaveTrainingToAnalytics() {
        val data = Bundle().apply {
            putString("uid", sessionData.uid)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.SAVE_WORKOUT_SAVE_EVENT.title,
            data
        )
    }

    /**
     * Subtype is Empty or Full, as passed by the end button handler.
     */
    private fun sendEndTrainingToAnalytics(subType: String) {
        val data = Bundle().apply {
            putString("uid", sessionData.uid)
            putString("subtype", subType)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.RESUME_SESSION_END_TRAINING_EVENT.title,
            data
        )
    }

    /**
     * The record value is only added when a best 1RM is given.
     */
    private fun sendPerformRecordToAnalytics(highestOneRepetitionMaximum: BigDecimal?) {
        val data = Bundle().apply {
            putString("uid", sessionData.uid)
            putString("exercise", intentData.exercise.id)
            highestOneRepetitionMaximum?.let {
                putDouble("record", it.toDouble())
            }
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.SAVE_WORKOUT_PERFORM_RECORD_EVENT.title,
            data
        )
    }

    /**
     * Returns the first non-loopback site-local address found; otherwise the first other
     * non-loopback address, and with none at all the local host address.
     */
    private fun getIP(): String? {
        var ipAddress: InetAddress? = null
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val networkInterface = en.nextElement()
            val enumIpAddr = networkInterface.inetAddresses
            while (enumIpAddr.hasMoreElements()) {
                val inetAddress = enumIpAddr.nextElement()
                // Loopback addresses are skipped in both cases.
                if (!inetAddress.isLoopbackAddress) {
                    if (inetAddress.isSiteLocalAddress) {
                        return inetAddress.hostAddress
                    } else if (ipAddress == null) {
                        // Kept only as a fallback, so a site-local address found later still wins.
                        ipAddress = inetAddress
                    }
                }
            }
        }
        return (ipAddress ?: InetAddress.getLocalHost()).hostAddress
    }

    /**
     * Looks up stored encoder data for this user by the current encoder's uuid; null when no
     * encoder is connected or nothing is stored.
     */
    private val encoderId: String?
        get() = AppPreferencesFactory.create(this)
            .getEncoderData(currentUserId, trainingSummaryViewModel.currentEncoder?.uuid)
            ?.id

    /**
     * Opens the weight picker for this exercise; the chosen weight returns through
     * weightPickerLauncher.
     */
    private fun goToWeightScreenAction() {
        hideKeyboardAndClearFocus()

        WeightPickerInsideTrainingSummaryActivityIntent(
            this,
            data = WeightPickerInsideTrainingSummaryActivityIntent.Data(intentData.exercise, true)
        ).apply {
            sendWeightChangeClickToAnalytics(TrainingSummaryWeightClickType.WEIGHT.title)
            // Reorders an existing picker to the front instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            weightPickerLauncher.launch(this)
        }
    }

    /**
     * Together with hideSliderLayout this toggles the percentage slider panel; the 1RM chevron
     * handler decides which to call by current visibility.
     */
    private fun showSliderLayout() = binding.sliderItemLinearLayoutTrainingSummary.apply {
        visibility = View.VISIBLE
    }

    private fun hideSliderLayout() = binding.sliderItemLinearLayoutTrainingSummary.apply {
        visibility = View.GONE
    }

    /**
     * The stopwatch text comes formatted from the view model and is shown as is in the rest card.
     */
    private fun observeRecordStopwatchTime() =
        trainingSummaryViewModel.restStopwatchTime.observe(this) {
            binding.layoutRestTrainingSummaryItem.dataTextViewTrainingSummaryItem.text = it
        }

    /**
     * Read from the session on every access, so it always reflects the current session user.
     */
    @VisibleForTesting
    val currentUserId
        get() = sessionData.user.id

    companion object {
        /**
         * Log tag used when the percentage text cannot be parsed.
         */
        const val TAG = "TrainingSummary"
    }
}
