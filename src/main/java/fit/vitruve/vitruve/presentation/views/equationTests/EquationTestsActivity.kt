/*
 * Records four load tests (very light, light, medium, heavy) and a one-rep-max velocity for one
 * exercise, then saves the resulting formula. A tap on a test asks for a lift weight and launches
 * the training screen, and its result fills that test with the fastest repetition velocity. A long
 * press opens an editor for a test already recorded. The view model holds the tests, the last lift
 * weight and the last selected test type, which the result callbacks read to know which slot to
 * fill. Unsaved tests go to app preferences after each training result and on destroy, are
 * restored on a fresh start, and are cleared after a successful save.
 */
package fit.vitruve.vitruve.presentation.views.equationTests

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.feedbackOptions.FeedbackOption
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityEquationTestsBinding
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.EquationTest
import fit.vitruve.vitruve.presentation.models.EquationTestType
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboard
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.setUpForDecimalNumbersInput
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showKeyboardAfterPresentingAlert
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.editEquations.EditEquationActivityIntent
import fit.vitruve.vitruve.presentation.views.trainingScreen.TrainingScreenActivityIntent
import java.math.BigDecimal

class EquationTestsActivity : VitruveActivity() {
    companion object {
        const val TAG = "EquationTests"
        /**
         * Extra under which the saved exercise from the view model is handed back to the caller
         * together with RESULT_OK.
         */
        const val UPDATED_EXERCISE_KEY = "updatedExercise"
    }

    /**
     * Inflated lazily on first access, which is the setContentView call in onCreate, so every
     * later binding access reuses the same view tree.
     */
    private val binding by lazy { ActivityEquationTestsBinding.inflate(layoutInflater) }
    /**
     * Parsed lazily from the launching intent; its exercise supplies the id, unique name, display
     * name and formulas used for display, persistence, analytics and saving.
     */
    private val intentData by lazy { EquationTestsActivityIntent.Data(intent) }
    private val equationTestsViewModel: EquationTestsViewModel by injectedViewModels()
    /**
     * Set only once a save has succeeded and the stored tests were cleared; tryToSaveEquationTests
     * checks it so the onDestroy that follows finish does not write the tests back.
     */
    private var didSave: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // Called before setUpUi, which is the first place the one-rep-max velocity is read from
        // the view model.
        equationTestsViewModel.setInfo(intentData.exercise.uniqueName)

        window.statusBarColor = ResourcesCompat(this).getColor(fit.vitruve.vitruve.R.color.white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        supportActionBar?.title = ""

        setUpUi()

        // Stored tests are read from preferences only on a fresh start; after recreation,
        // onRestoreInstanceState rebuilds the UI from the tests the view model already holds.
        if (savedInstanceState == null) {
            tryToRestoreEquationTests()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(fit.vitruve.vitruve.R.menu.equation_tests_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs on every destroy, configuration changes included, so the current tests reach
        // preferences unless a save already completed.
        tryToSaveEquationTests()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow calls onBackPressed but does not return true, so
        // super.onOptionsItemSelected still runs for it; only the save item returns early.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.save_equation_tests -> {
                saveExerciseFormula()

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // setUpUi in onCreate has just disabled the later tests again, so the enabled states and
        // the R² panel must be rebuilt here from the view model's tests.
        checkLastSelectedTestType()
        updateUiIfAllTestsDone()
    }

    /**
     * Only sets up the screen; it does not fill test rows with values. That happens later through
     * tryToRestoreEquationTests or the activity-result callbacks.
     */
    private fun setUpUi() {
        binding.oneRepMaxVelocityFormatted = equationTestsViewModel.formattedOneRepMaxVelocity()
        setExerciseName()
        setUnits()
        setUpVeryLightTestClick()
        setUpLightTestClick()
        setUpMediumTestClick()
        setUpHeavyLightTestClick()
        setUpOneRepMaxClick()
        // Only the very light row is never disabled here; checkLastSelectedTestType unlocks the
        // others as earlier tests get results.
        disableNonInitialTests()
        observeUpdateExercise()
    }

    /**
     * Every test row follows this pattern: a tap records a new result through the training screen,
     * and a long press edits the result already stored for that type.
     */
    private fun setUpVeryLightTestClick() {
        binding.veryLightTestIncludeEquationTest.root.setOnClickListener {
            selectWeightForTest(EquationTestType.VERY_LIGHT)
        }
        binding.veryLightTestIncludeEquationTest.root.setOnLongClickListener {
            editEquation(EquationTestType.VERY_LIGHT)
            // Returning true consumes the long press, so the row's tap listener does not also
            // start a new test.
            return@setOnLongClickListener true
        }
    }

    private fun setUpLightTestClick() {
        binding.lightTestIncludeEquationTest.root.setOnClickListener {
            selectWeightForTest(EquationTestType.LIGHT)
        }
        binding.lightTestIncludeEquationTest.root.setOnLongClickListener {
            editEquation(EquationTestType.LIGHT)
            return@setOnLongClickListener true
        }
    }

    private fun setUpMediumTestClick() {
        binding.mediumTestIncludeEquationTest.root.setOnClickListener {
            selectWeightForTest(EquationTestType.MEDIUM)
        }
        binding.mediumTestIncludeEquationTest.root.setOnLongClickListener {
            editEquation(EquationTestType.MEDIUM)
            return@setOnLongClickListener true
        }
    }

    private fun setUpHeavyLightTestClick() {
        binding.heavyTestIncludeEquationTest.root.setOnClickListener {
            selectWeightForTest(EquationTestType.HEAVY)
        }
        binding.heavyTestIncludeEquationTest.root.setOnLongClickListener {
            editEquation(EquationTestType.HEAVY)
            return@setOnLongClickListener true
        }
    }

    private fun saveExerciseFormula() {
        // Saving needs every test recorded; otherwise only an error message is shown. The progress
        // bar stays visible until observeUpdateExercise hides it on either outcome.
        if (equationTestsViewModel.hasAllTestsDone()) {
            binding.loadingProgressBarEquationTests.show()
            equationTestsViewModel.saveExerciseFormula(
                intentData.exercise.id,
                intentData.exercise.formulas
            )
        } else {
            showError(
                getString(fit.vitruve.vitruve.R.string.vitruve_equation_tests_not_completed)
            )
        }
    }

    /**
     * A new input field and dialog are built on every tap, so no text or error state carries over
     * from an earlier dialog.
     */
    private fun setUpOneRepMaxClick() {
        binding.oneRepMaximumConstraintLayoutEquationTests.setOnClickListener {
            val velocityEditText = EditText(this)
            velocityEditText.imeOptions = EditorInfo.IME_ACTION_DONE
            velocityEditText.setSingleLine()
            velocityEditText.setHint(fit.vitruve.vitruve.R.string.vitruve_velocity)
            velocityEditText.setUpForDecimalNumbersInput()
            // Validates as the user types. An empty field clears the error, a value the view model
            // accepts clears it too, and anything else shows a range message.
            velocityEditText.afterTextChanged { input ->
                if (input.isNullOrEmpty()) {
                    velocityEditText.error = null
                    return@afterTextChanged
                }

                if (equationTestsViewModel.oneRepMaxVelocityValidation(input)) {
                    velocityEditText.error = null

                    return@afterTextChanged
                }

                // The range message gets the minimum and maximum repetition speeds, converted and
                // formatted without a symbol, followed by the fixed unit m/s.
                velocityEditText.error = ResourcesCompat(this).getString(
                    fit.vitruve.vitruve.R.string.vitruve_invalid_velocity,
                    equationTestsViewModel.convertAndFormat(
                        UnitWithValue.SISpeed(TrainingConstants.MIN_REPETITION_SPEED_IN_METERS_PER_SECOND),
                        includeSymbol = false
                    )!!,
                    equationTestsViewModel.convertAndFormat(
                        UnitWithValue.SISpeed(TrainingConstants.MAX_REPETITION_SPEED_IN_METERS_PER_SECOND),
                        includeSymbol = false
                    )!!,
                    "m/s"
                )
            }

            val velocityAlert = VitruveAlertDialogBuilder(this)
                .setTitle(fit.vitruve.vitruve.R.string.vitruve_velocity)
                .setView(velocityEditText)
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    hideKeyboard(velocityEditText)
                    // An error or an empty field only closes the dialog; the stored one-rep-max
                    // velocity is left unchanged and no analytics event is sent.
                    if (velocityEditText.error != null || velocityEditText.text.isEmpty()) {
                        dialog.cancel()

                        return@setPositiveButton
                    }

                    updateOneRepMaxVelocity(velocityEditText.text.toString())

                    sendMeanVelocityChangedRecordToAnalytics()
                }.show()

            // Opens the soft keyboard for the field after the dialog has been presented.
            velocityEditText.showKeyboardAfterPresentingAlert()

            // The Done key repeats the OK checks. On invalid or empty input the dialog stays open.
            // The listener always returns false, so the keyboard's default Done handling still
            // runs.
            velocityEditText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Keeps the dialog window from bringing the keyboard back once Done is
                    // pressed.
                    velocityAlert.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                    hideKeyboard(velocityEditText)
                    if (velocityEditText.error != null || velocityEditText.text.isEmpty()) {

                        return@setOnEditorActionListener false
                    }

                    // The dialog is dismissed before the value is stored, so the screen behind it
                    // is updated with the dialog already gone.
                    velocityAlert.dismiss()
                    updateOneRepMaxVelocity(velocityEditText.text.toString())

                    sendMeanVelocityChangedRecordToAnalytics()
                }

                return@setOnEditorActionListener false
            }
        }
    }

    /**
     * Stores the typed velocity in the view model, refreshes its formatted label, and re-runs the
     * R² check so the panel is recalculated when all tests are done.
     */
    private fun updateOneRepMaxVelocity(input: String) {
        equationTestsViewModel.updateOneRepMaxVelocity(input)
        binding.oneRepMaxVelocityFormatted = equationTestsViewModel.formattedOneRepMaxVelocity()
        updateUiIfAllTestsDone()
    }

    /**
     * Dims rows to half opacity and disables their tap and long press, so the light, medium and
     * heavy tests cannot be started before the very light one.
     */
    private fun disableNonInitialTests() {
        binding.lightTestIncludeEquationTest.root.isEnabled = false
        binding.lightTestIncludeEquationTest.root.alpha = 0.5f

        binding.mediumTestIncludeEquationTest.root.isEnabled = false
        binding.mediumTestIncludeEquationTest.root.alpha = 0.5f

        binding.heavyTestIncludeEquationTest.root.isEnabled = false
        binding.heavyTestIncludeEquationTest.root.alpha = 0.5f
    }

    private fun observeUpdateExercise() {
        // The progress bar shown by saveExerciseFormula is hidden before either branch runs.
        equationTestsViewModel.updatedExercise.observe(this) { result ->
            binding.loadingProgressBarEquationTests.hide()

            when (result) {
                is ResultWithError.Success -> {
                    // Logs the view model's rounded R² with the creation event before the success
                    // message appears.
                    sendCreatedEquationRecordToAnalytics(equationTestsViewModel.roundedR2)
                    // The rest of the success handling runs only when the message is dismissed,
                    // not when it appears.
                    showSuccess(
                        fit.vitruve.vitruve.R.string.vitruve_success_saving_test,
                        onDismiss = {
                            didSave = true
                            val attemptingDeletedSavedEquation: Throwable? = runCatching {
                                // didSave is already true at this point, so the onDestroy that
                                // follows finish skips saving. The stored tests for this user and
                                // exercise are then cleared by writing null.
                                AppPreferencesFactory.create(this).setEquationTestForUserForExercise(
                                    sessionData.user.id,
                                    intentData.exercise.id,
                                    null
                                )
                            }.exceptionOrNull()

                            // Failing to delete the stored tests is only logged, not shown to the user
                            attemptingDeletedSavedEquation?.let { e ->
                                Firebase.crashlytics.recordException(e)
                                Log.e(TAG, "Error deleting equation: ${e.message}")
                            }

                            val data = Intent().apply {
                                // The caller receives the updated exercise under
                                // UPDATED_EXERCISE_KEY.
                                putExtra(UPDATED_EXERCISE_KEY, result.successValue)
                            }
                            setResult(RESULT_OK, data)
                            finish()
                        },
                        onShow = null
                    )
                }
                is ResultWithError.Error -> {
                    // The error value is converted to an Int before it is passed to showError.
                    showError(result.errorValue.toInt())
                }
            }
        }
    }

    /**
     * The weight unit label follows the user's system of measurement: kg for metric, lb for
     * imperial.
     */
    private fun selectWeightForTest(testType: EquationTestType) {
        val weightUnit = when (sessionData.user.preferredSystemOfMeasurement) {
            SystemOfMeasurement.METRIC -> "kg"
            SystemOfMeasurement.IMPERIAL -> "lb"
        }
        val weightLabel = ResourcesCompat(this).getString(
            fit.vitruve.vitruve.R.string.vitruve_lift_weight_with_unit,
            weightUnit
        )
        val liftWeightEditText = EditText(this)
        // The field gets a fixed resource id rather than a generated one.
        liftWeightEditText.id = fit.vitruve.vitruve.R.id.lift_weight_edit_text_equation_tests
        liftWeightEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        liftWeightEditText.setSingleLine()
        liftWeightEditText.hint = weightLabel
        liftWeightEditText.setUpForDecimalNumbersInput()
        // Same validation as the velocity dialog. The bounds are the kilogram limits converted
        // into the user's unit, and the label uses kg or lb to match.
        liftWeightEditText.afterTextChanged { input ->
            if (input.isNullOrEmpty()) {
                liftWeightEditText.error = null
                return@afterTextChanged
            }

            if (equationTestsViewModel.liftWeightValidation(input)) {
                liftWeightEditText.error = null

                return@afterTextChanged
            }

            liftWeightEditText.error = ResourcesCompat(this).getString(
                fit.vitruve.vitruve.R.string.vitruve_invalid_lift_weight,
                equationTestsViewModel.convertAndFormat(
                    UnitWithValue.SIWeight(TrainingConstants.MIN_LIFT_WEIGHT_IN_KG),
                    includeSymbol = false
                )!!,
                equationTestsViewModel.convertAndFormat(
                    UnitWithValue.SIWeight(TrainingConstants.MAX_LIFT_WEIGHT_IN_KG),
                    includeSymbol = false
                )!!,
                weightUnit
            )
        }

        val liftWeightAlert = VitruveAlertDialogBuilder(this)
            .setTitle(weightLabel)
            .setView(liftWeightEditText)
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                hideKeyboard(liftWeightEditText)
                // On error or empty input the dialog closes and no training screen is opened, so
                // the test keeps its previous value.
                if (liftWeightEditText.error != null || liftWeightEditText.text.isEmpty()) {
                    dialog.cancel()

                    return@setPositiveButton
                }

                openTrainingScreenToGetRepetitions(
                    liftWeightEditText.text.toString(),
                    testType
                )
            }.show()

        liftWeightEditText.showKeyboardAfterPresentingAlert()

        // Unlike the velocity dialog, invalid input on Done leaves this dialog open without
        // changes. Both paths return false, so the keyboard's default Done handling continues.
        liftWeightEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Stops the dialog window from showing the keyboard again after Done.
                liftWeightAlert.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                hideKeyboard(liftWeightEditText)
                if (liftWeightEditText.error == null && liftWeightEditText.text.isNotEmpty()) {
                    liftWeightAlert.dismiss()
                    openTrainingScreenToGetRepetitions(
                        liftWeightEditText.text.toString(),
                        testType
                    )
                }
            }

            return@setOnEditorActionListener false
        }
    }

    /**
     * Stores the weight and test type in the view model before launching. trainingScreenLauncher
     * reads both to know which test to fill and with what weight.
     */
    private fun openTrainingScreenToGetRepetitions(
        liftWeightInput: String,
        testType: EquationTestType
    ) {
        // The typed text is converted from the user's unit into the value passed as
        // liftWeightInKilograms and later formatted back through SIWeight.
        equationTestsViewModel.lastLiftWeight =
            equationTestsViewModel.convertValue(UnitWithValue.InputWeight(liftWeightInput))!!
        equationTestsViewModel.lastSelectedTestType = testType
        // The training screen runs with velocity feedback only, with no fatigue settings, zones or
        // metrics configuration.
        val data = TrainingScreenActivityIntent.Data(
            exercise = intentData.exercise,
            liftWeightInKilograms = equationTestsViewModel.lastLiftWeight,
            fatigueSettings = null,
            feedbackOption = FeedbackOption.VELOCITY,
            velocityZonesRangeConfiguration = null,
            useFeedbackSettings = AppPreferencesFactory.create(this)
                .useFeedbackForUser(userId = sessionData.user.id),
            saveEccentricRepetitions = false,
            metricsConfiguration = null
        )

        val intent = TrainingScreenActivityIntent(this, data)
        // The result arrives in trainingScreenLauncher, which checks for RESULT_OK before touching
        // any test.
        trainingScreenLauncher.launch(intent)
    }

    /**
     * Does nothing until the view model reports all tests done; once shown, the R² panel is not
     * hidden again by this activity.
     */
    private fun updateUiIfAllTestsDone() {
        if (equationTestsViewModel.hasAllTestsDone()) {
            binding.r2ValueConstraintLayoutEquationTests.visibility = View.VISIBLE
            // The view model computes the formula. It returns the formatted R², the estimated
            // one-rep-max weight, a description string resource and a background drawable resource
            // for the R² badge.
            val r2Values = equationTestsViewModel.calculateFormulaAfterFinishingTests()
            binding.formattedR2Value = r2Values.r2
            binding.oneRepMaxWeightFormatted = r2Values.oneRepMax
            binding.formattedR2Description =
                ResourcesCompat(this).getString(r2Values.r2Description)
            binding.r2color =
                ResourcesCompat(this).getDrawable(r2Values.backgroudColor)
        }
    }

    /**
     * Finds the heaviest recorded test: very light gives 0, light 1, medium 2, heavy 3, and a
     * later non-null test overrides an earlier one. With very light and medium recorded but light
     * missing, the result is 2, so every row is enabled.
     */
    private fun checkLastSelectedTestType() {
        val equationTests = equationTestsViewModel.equationTests()
        val lastTest =
            if (equationTests.veryLight != null) {
                0
            } else -1

        val light =
            if (equationTests.light != null) {
                1
            } else lastTest

        val medium =
            if (equationTests.medium != null) {
                2
            } else light

        val twoRepMax =
            if (equationTests.heavy != null) {
                3
            } else medium

        // Each recorded level unlocks the next row. With 1 (light recorded), light and medium are
        // enabled and heavy stays dimmed.
        when (twoRepMax) {
            1 -> {
                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1f

                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1f

                binding.mediumTestIncludeEquationTest.root.isEnabled = true
                binding.mediumTestIncludeEquationTest.root.alpha = 1f

                binding.heavyTestIncludeEquationTest.root.isEnabled = false
                binding.heavyTestIncludeEquationTest.root.alpha = 0.5f
            }
            // Once medium or heavy is recorded, all rows are enabled, including heavy for a
            // retake.
            2, 3 -> {
                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1f

                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1f

                binding.mediumTestIncludeEquationTest.root.isEnabled = true
                binding.mediumTestIncludeEquationTest.root.alpha = 1f

                binding.heavyTestIncludeEquationTest.root.isEnabled = true
                binding.heavyTestIncludeEquationTest.root.alpha = 1f
            }
            // Only very light is recorded, so light is enabled and medium and heavy stay disabled
            // and dimmed.
            0 -> {
                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1f

                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1f

                binding.mediumTestIncludeEquationTest.root.isEnabled = false
                binding.mediumTestIncludeEquationTest.root.alpha = 0.5f

                binding.heavyTestIncludeEquationTest.root.isEnabled = false
                binding.heavyTestIncludeEquationTest.root.alpha = 0.5f
            }
            else -> {
                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1f

                binding.lightTestIncludeEquationTest.root.isEnabled = false
                binding.lightTestIncludeEquationTest.root.alpha = 0.5f

                binding.mediumTestIncludeEquationTest.root.isEnabled = false
                binding.mediumTestIncludeEquationTest.root.alpha = 0.5f

                binding.heavyTestIncludeEquationTest.root.isEnabled = false
                binding.heavyTestIncludeEquationTest.root.alpha = 0.5f
            }
        }
    }

    /**
     * Any exception while reading preferences or filling the UI is caught by runCatching, so a
     * failed restore leaves the screen with its empty initial state.
     */
    private fun tryToRestoreEquationTests() {
        val trySetEquationTests = runCatching {
            val equationToRestore = AppPreferencesFactory.create(this).equationTestsForUserForExercise(
                sessionData.user.id,
                intentData.exercise.id
            )

            // A null result means nothing is stored for this user and exercise, and the screen
            // stays as setUpUi left it.
            equationToRestore?.let { equation ->
                equationTestsViewModel.updateEquationTests(equation)
                binding.oneRepMaxVelocityFormatted = equationTestsViewModel.formattedOneRepMaxVelocity()

                equation.veryLight?.let {
                    // Each present test overwrites lastSelectedTestType, so it ends as the
                    // heaviest stored type, here very light when it is the only one.
                    equationTestsViewModel.lastSelectedTestType = EquationTestType.VERY_LIGHT

                    // Stored values are in SI units and are converted to the user's units with
                    // exactly two decimals, the same format the result callbacks use.
                    binding.veryLightTestIncludeEquationTest.weight =
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SIWeight(it.liftWeight),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )
                    binding.veryLightTestIncludeEquationTest.velocity =
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SISpeed(it.meanPropulsiveVelocity),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )
                }

                equation.light?.let {
                    // Overrides the very light selection when a light test is also stored.
                    equationTestsViewModel.lastSelectedTestType = EquationTestType.LIGHT

                    binding.lightTestIncludeEquationTest.weight =
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SIWeight(it.liftWeight),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )
                    binding.lightTestIncludeEquationTest.velocity =
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SISpeed(it.meanPropulsiveVelocity),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )
                }

                equation.medium?.let {
                    // Overrides the lighter selections when a medium test is also stored.
                    equationTestsViewModel.lastSelectedTestType = EquationTestType.MEDIUM

                    binding.mediumTestIncludeEquationTest.weight =
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SIWeight(it.liftWeight),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )!!
                    binding.mediumTestIncludeEquationTest.velocity =
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SISpeed(it.meanPropulsiveVelocity),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )
                }

                equation.heavy?.let {
                    // The heavy test is the last slot checked, so lastSelectedTestType ends as
                    // heavy whenever it is stored.
                    equationTestsViewModel.lastSelectedTestType = EquationTestType.HEAVY

                    binding.heavyTestIncludeEquationTest.weight =
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SIWeight(it.liftWeight),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )!!
                    binding.heavyTestIncludeEquationTest.velocity =
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SISpeed(it.meanPropulsiveVelocity),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )

                    // The R² panel is refreshed during restore only inside the heavy block, so it
                    // appears only when a heavy test was stored.
                    updateUiIfAllTestsDone()
                }

                // Unlocks rows to match whichever stored tests are present.
                checkLastSelectedTestType()
            }
        }

        // Failures are not shown to the user, only recorded in Crashlytics and logged
        trySetEquationTests.onFailure { throwable ->
            Firebase.crashlytics.recordException(throwable)
            Log.e(TAG, "Error restoring equation: ${throwable.message}")
        }
    }

    /**
     * Writes the view model's current tests to preferences under the user and exercise ids. It is
     * called after each training result and from onDestroy.
     */
    private fun tryToSaveEquationTests() {
        if (didSave) {
            // A successful save has already cleared the stored tests, and writing them here would
            // restore them on the next visit.
            return // The equation has already been saved and its stored tests deleted.
        }

        val trySaveEquationTests = runCatching {
            // Reads the current tests at call time, so partial sets with some slots still null are
            // stored as they are.
            val equationTests = equationTestsViewModel.equationTests()

            AppPreferencesFactory.create(this).setEquationTestForUserForExercise(
                sessionData.user.id,
                intentData.exercise.id,
                equationTests
            )
        }

        // Failures are only recorded in Crashlytics and logged
        trySaveEquationTests.onFailure { throwable ->
            Firebase.crashlytics.recordException(throwable)
            Log.e(TAG, "Error saving equation: ${throwable.message}")
        }
    }

    /**
     * Logged after each accepted one-rep-max velocity change, from either the OK button or the
     * Done key.
     */
    private fun sendMeanVelocityChangedRecordToAnalytics() {
        val bundle = Bundle()
        bundle.putString("exercise", intentData.exercise.id)
        // The velocity is added only when the view model returns a non-null Double, so the event
        // may carry just the exercise id.
        equationTestsViewModel.formattedOneRepMaxVelocityDouble()
            ?.let { bundle.putDouble("rmVelocity", it) }

        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.NEW_EQUATION_EDIT_RM_EVENT.title, bundle)
    }

    /**
     * Sends the exercise id and user id, plus R² as a Double only when one was computed.
     */
    private fun sendCreatedEquationRecordToAnalytics(r2: BigDecimal?) {
        val bundle = Bundle()
        bundle.putString("exercise", intentData.exercise.id)
        bundle.putSerializable("uid", sessionData.user.id)
        r2?.let { bundle.putDouble("r2", it.toDouble()) }

        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.CREATE_EQUATION_EVENT.title, bundle)
    }

    private fun setExerciseName() {
        // Uses the localized name for the exercise's unique name when there is one, and the
        // exercise's own name otherwise.
        val exerciseName = ExerciseName.localizedNameOrDefault(
            this,
            intentData.exercise.uniqueName, intentData.exercise.name
        )
        binding.exerciseNameTextViewEquationTests.text = exerciseName
    }

    /**
     * Weight follows the user's system of measurement, while velocity is always shown in m/s.
     */
    private fun setUnits() {
        val weightUnit = when (sessionData.user.preferredSystemOfMeasurement) {
            SystemOfMeasurement.METRIC -> "kg"
            SystemOfMeasurement.IMPERIAL -> "lb"
        }
        val velocityUnit = "m/s"

        binding.weightUnit = weightUnit
        binding.velocityUnit = velocityUnit
    }

    /**
     * Does nothing for a test that has no result yet, because the let block below needs a non-null
     * test.
     */
    private fun editEquation(testType: EquationTestType) {
        val editEquation = ResourcesCompat(this).getString(fit.vitruve.vitruve.R.string.vitruve_edit_action)
        // The options dialog holds a single entry, so index 0 is the only item that does anything.
        val options = arrayOf(editEquation)

        val equationTests = equationTestsViewModel.equationTests()

        val equationTest = when (testType) {
            EquationTestType.VERY_LIGHT -> { equationTests.veryLight }
            EquationTestType.LIGHT -> { equationTests.light }
            EquationTestType.MEDIUM -> { equationTests.medium }
            EquationTestType.HEAVY -> { equationTests.heavy }
        }

        equationTest?.let { test ->
            VitruveAlertDialogBuilder(this)
                .setTitle(fit.vitruve.vitruve.R.string.vitruve_options)
                .setItems(options) { _, item ->
                    when (item) {
                        0 -> {
                            // Records which slot is being edited; editEquationLauncher reads it to
                            // decide where the edited result goes.
                            equationTestsViewModel.lastSelectedTestType = testType

                            val intent = EditEquationActivityIntent(
                                this@EquationTestsActivity,
                                EditEquationActivityIntent.Data(test)
                            ).apply {
                                // Asks the system to bring an existing editor instance to the
                                // front instead of stacking a new one.
                                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            }

                            editEquationLauncher.launch(intent)
                        }
                        else -> { }
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .show()
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * activity-result API requires. It expects an EquationTest under the extra key equationTest.
     */
    private val editEquationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A missing or wrong-typed extra gives null, and the edit is then ignored.
                val editedEquation =
                    result.data?.getSerializableExtra("equationTest") as? EquationTest

                editedEquation?.let { equation ->
                    equationTestsViewModel.lastSelectedTestType?.let {
                        // A fresh EquationTest is built from the edited weight, velocity and
                        // repetitions and stored for the last selected type.
                        equationTestsViewModel.updateTestData(
                            it,
                            EquationTest(equation.liftWeight, equation.velocity, equation.repetitions)
                        )

                        // Every branch takes the weight from the edited test; only the row being
                        // refreshed differs.
                        val (test, weight) = when (it) {
                            EquationTestType.VERY_LIGHT -> {
                                Pair(binding.veryLightTestIncludeEquationTest, equation.liftWeight)
                            }
                            EquationTestType.LIGHT -> {
                                Pair(binding.lightTestIncludeEquationTest, equation.liftWeight)
                            }
                            EquationTestType.MEDIUM -> {
                                Pair(binding.mediumTestIncludeEquationTest, equation.liftWeight)
                            }
                            EquationTestType.HEAVY -> {
                                Pair(binding.heavyTestIncludeEquationTest, equation.liftWeight)
                            }
                        }

                        // Weight and velocity are formatted with the same two-decimal SI
                        // conversion used for restore and training results.
                        test.weight = equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SIWeight(weight),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )
                        test.velocity = equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SISpeed(equation.velocity),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )
                    }

                    // Refreshes the R² panel after the edit. Unlike the training path, this
                    // callback neither unlocks rows nor writes the tests to preferences; onDestroy
                    // stores them later.
                    updateUiIfAllTestsDone()
                }
            }
        }

    /**
     * Receives the training screen's result for the test chosen in
     * openTrainingScreenToGetRepetitions. Anything other than RESULT_OK leaves every test
     * unchanged.
     */
    private val trainingScreenLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The repetitions arrive as a serialized list, and entries that are not
                // NewTrainingRepetition are dropped.
                val repetitions = (result.data?.getSerializableExtra("repetitions") as List<*>?)
                    ?.mapNotNull { it as? NewTrainingRepetition }

                repetitions?.let {
                    // An empty list leaves the test untouched and skips the unlock, R² and
                    // persistence steps below.
                    if (it.isEmpty()) {
                        return@registerForActivityResult
                    }

                    // The fastest velocity is picked using the user's main velocity metric and
                    // stored as the test's mean propulsive velocity.
                    val fastestVelocity = TrainingUtils.fastestVelocity(it, sessionData.user.mainVelocityMetric)!!

                    // The stored weight is the lastLiftWeight set just before launch, so both
                    // values describe the same set.
                    equationTestsViewModel.lastSelectedTestType?.let { type ->
                        equationTestsViewModel.updateTestData(
                            type,
                            EquationTest(
                                equationTestsViewModel.lastLiftWeight,
                                meanPropulsiveVelocity = fastestVelocity,
                                repetitions = it
                            )
                        )

                        val testIncludeEquationTest = when (type) {
                            EquationTestType.VERY_LIGHT -> {
                                binding.veryLightTestIncludeEquationTest
                            }
                            EquationTestType.LIGHT -> {
                                binding.lightTestIncludeEquationTest
                            }
                            EquationTestType.MEDIUM -> {
                                binding.mediumTestIncludeEquationTest
                            }
                            EquationTestType.HEAVY -> {
                                binding.heavyTestIncludeEquationTest
                            }
                        }

                        testIncludeEquationTest.weight = equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SIWeight(equationTestsViewModel.lastLiftWeight),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )
                        testIncludeEquationTest.velocity = equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SISpeed(fastestVelocity),
                            includeSymbol = false,
                            maximumFractionDigits = 2,
                            minimumFractionDigits = 2
                        )
                    }

                    // Unlocks the next row, refreshes R² when all tests are done, then stores the
                    // partial tests at once rather than waiting for onDestroy.
                    checkLastSelectedTestType()
                    updateUiIfAllTestsDone()
                    tryToSaveEquationTests()
                }
            }
        }
}
