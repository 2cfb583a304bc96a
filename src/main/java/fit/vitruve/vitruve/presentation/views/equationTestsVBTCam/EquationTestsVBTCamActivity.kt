/*
 * Runs the screen where a user records load-velocity tests for one exercise (very light, light,
 * medium and heavy) plus a one-rep-max velocity, then asks the view model to save a formula from
 * them. Tapping a row asks for a lift weight and keeps that weight and the row's test type on the
 * view model. It then launches the camera capture activity, whose result becomes a
 * VBTCamEquationTest written back to the view model and the row. A long press on a done row opens
 * the edit activity, whose result flows back the same way. Rows unlock in order of the heaviest
 * test done, and the R2 panel appears once the view model reports every test done. The tests are
 * kept in app preferences per user and exercise: written after each recorded or edited test and on
 * destroy, read back in onCreate, and cleared after a successful save, which also sets didSave so
 * no later write brings them back.
 */
package fit.vitruve.vitruve.presentation.views.equationTestsVBTCam

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityEquationTestsBinding
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.EquationTestType
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.VBTCamEquationTest
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboard
import fit.vitruve.vitruve.presentation.utils.extensions.setUpForDecimalNumbersInput
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showKeyboardAfterPresentingAlert
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.utils.extensions.vitruveDelete
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.editEquations.EditEquationActivityIntent
import fit.vitruve.vitruve.presentation.views.vbtCamCaptureRepetition.VBTCamCaptureRepetitionActivityIntent
import java.io.File
import java.io.Serializable
import java.math.BigDecimal

/**
 * The screen's test data lives on the view model, and this activity only mirrors it into four row
 * bindings, the velocity label and the R2 panel, and into preferences.
 */
class EquationTestsVBTCamActivity : VitruveActivity() {
    /**
     * Inflated on first access, which is the setContentView call in onCreate, so every later
     * binding use sees the same view tree.
     */
    private val binding by lazy {
        ActivityEquationTestsBinding.inflate(layoutInflater)
    }
    /**
     * Parsed lazily from the launching intent; the exercise's id, uniqueName, name and formulas,
     * and the range of motion, are all read from here.
     */
    internal val intentData by lazy {
        EquationTestsVBTCamActivityIntent.Data(intent)
    }

    /**
     * Because it comes from viewModels, it outlives a configuration change, so lastLiftWeight and
     * lastSelectedTestType set before a capture are still there when the result arrives in a
     * recreated activity.
     */
    internal val equationTestsViewModel: EquationTestsVBTCamViewModel by viewModels {
        ViewModelFactory { getInjected(EquationTestsVBTCamViewModel::class) }
    }

    /**
     * Set to true only in the success callback, before the stored tests are cleared;
     * tryToSaveEquationTests then returns at once, so the onDestroy that follows finish does not
     * write the tests back.
     */
    private var didSave = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The view model needs the exercise's unique name before setUpUi reads the formatted
        // one-rep-max velocity from it.
        equationTestsViewModel.setInfo(intentData.exercise.uniqueName)

        val statusBarColor = ResourcesCompat(this).getColor(R.color.white)
        window.statusBarColor = statusBarColor

        // The up arrow's home item is routed to onBackPressed in onOptionsItemSelected; the title
        // is left empty because the layout shows the exercise name itself.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        supportActionBar?.title = ""

        // setUpUi leaves only the very light row enabled, so the restore below must run after it
        // for checkLastSelectedTestType to unlock rows that already have tests.
        setUpUi()

        // Restoring from preferences also runs after recreation, so the rows show the tests again:
        // after a rotation they hold what onDestroy stored, and after the process was killed the
        // tests stored as each was recorded. The test type of a capture or edit still under way
        // is kept.
        val lastSelectedTestType = equationTestsViewModel.lastSelectedTestType
        tryToRestoreEquationTests()
        // The restore sets lastSelectedTestType to the heaviest stored test, for example HEAVY
        // when all four are stored, so without this reassignment a capture started for LIGHT that
        // returns into a recreated activity would overwrite the heavy row.
        equationTestsViewModel.lastSelectedTestType = lastSelectedTestType
    }

    override fun onDestroy() {
        super.onDestroy()

        // Also runs on rotation, so the current tests reach preferences before onCreate reads them
        // again; after a successful save didSave turns this into a no-op.
        tryToSaveEquationTests()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds the save action handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.equation_tests_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home case does not return, so it still falls through to super and returns its
            // result.
            android.R.id.home -> onBackPressed()
            R.id.save_equation_tests -> {
                // The save is only attempted here; the outcome arrives later through the observer
                // set up in observeUpdateExercise.
                saveExerciseFormula()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Called after onCreate only when there is saved state, so it reapplies row enabling and the
     * R2 panel from the view model's tests once the framework has restored the views.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        checkLastSelectedTestType()
        updateUiIfAllTestsDone()
    }

    private fun setUpUi() {
        // A data-binding variable; the layout shows this string and it is set again whenever the
        // velocity changes or tests are restored.
        binding.oneRepMaxVelocityFormatted = equationTestsViewModel.formattedOneRepMaxVelocity()

        setExerciseName()
        setUnits()

        setUpVeryLightTestClick()
        setUpLightTestClick()
        setUpMediumTestClick()
        setUpHeavyLightTestClick()
        setUpOneRepMaxClick()
        // Leaves only the very light row usable; checkLastSelectedTestType is what unlocks each
        // later row.
        disableNonInitialTests()

        // Registered once here, so every later save result, success or error, is handled by a
        // single observer.
        observeUpdateExercise()
    }

    /**
     * A tap records a new test for this row through the weight dialog; a long press offers to edit
     * the test already stored for it.
     */
    private fun setUpVeryLightTestClick() {
        binding.veryLightTestIncludeEquationTest.root.setOnClickListener {
            selectWeightForTest(EquationTestType.VERY_LIGHT)
        }
        binding.veryLightTestIncludeEquationTest.root.setOnLongClickListener {
            editEquation(EquationTestType.VERY_LIGHT)
            // Returning true consumes the long click, so the row's tap listener does not also open
            // the weight dialog.
            return@setOnLongClickListener true
        }
    }

    /**
     * The light row starts disabled, and a disabled view fires neither listener until
     * checkLastSelectedTestType enables it.
     */
    private fun setUpLightTestClick() {
        binding.lightTestIncludeEquationTest.root.setOnClickListener {
            selectWeightForTest(EquationTestType.LIGHT)
        }
        binding.lightTestIncludeEquationTest.root.setOnLongClickListener {
            editEquation(EquationTestType.LIGHT)
            return@setOnLongClickListener true
        }
    }

    /**
     * Enabled only once a light or heavier test exists.
     */
    private fun setUpMediumTestClick() {
        binding.mediumTestIncludeEquationTest.root.setOnClickListener {
            selectWeightForTest(EquationTestType.MEDIUM)
        }
        binding.mediumTestIncludeEquationTest.root.setOnLongClickListener {
            editEquation(EquationTestType.MEDIUM)
            return@setOnLongClickListener true
        }
    }

    /**
     * Wires the heavy row, which is enabled only once a medium or heavy test exists.
     */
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
        // The request is only sent when the view model reports every test done; otherwise an error
        // message is shown and nothing is saved.
        if (equationTestsViewModel.hasAllTestsDone()) {
            // Hidden again by the updatedExercise observer on each emission, success or error.
            binding.loadingProgressBarEquationTests.show()
            // The exercise's current formulas are passed along with its id, so the view model
            // builds the new formula from them.
            equationTestsViewModel.saveExerciseFormula(
                intentData.exercise.id,
                intentData.exercise.formulas
            )
        } else {
            val message: String = getString(R.string.vitruve_equation_tests_not_completed)
            this.showError(message)
        }
    }

    /**
     * Opens a dialog holding a single decimal field for the one-rep-max velocity; the field's
     * error state decides whether the value is accepted.
     */
    private fun setUpOneRepMaxClick() {
        binding.oneRepMaximumConstraintLayoutEquationTests.setOnClickListener {
            val editText = EditText(this)
            editText.imeOptions = EditorInfo.IME_ACTION_DONE
            editText.setSingleLine()
            editText.setHint(R.string.vitruve_velocity)
            editText.setUpForDecimalNumbersInput()
            // Runs on every edit: an empty field or a value that passes
            // oneRepMaxVelocityValidation clears the error, and any other value sets one.
            editText.afterTextChanged { input ->
                when {
                    input.isNullOrEmpty() -> {
                        editText.error = null
                    }
                    equationTestsViewModel.oneRepMaxVelocityValidation(input) -> {
                        editText.error = null
                    }
                    else -> {
                        // The message names the allowed range, built from the minimum and maximum
                        // repetition speeds in m/s and formatted by convertAndFormat.
                        editText.error = ResourcesCompat(this).getString(
                            R.string.vitruve_invalid_velocity,
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SISpeed(
                                    TrainingConstants.MIN_REPETITION_SPEED_IN_METERS_PER_SECOND,
                                ),
                                false,
                            )!!,
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SISpeed(
                                    TrainingConstants.MAX_REPETITION_SPEED_IN_METERS_PER_SECOND,
                                ),
                                false,
                            )!!,
                            "m/s",
                        )
                    }
                }
            }

            val dialog = VitruveAlertDialogBuilder(this)
                .setTitle(R.string.vitruve_velocity)
                .setView(editText)
                .setNegativeButton(android.R.string.cancel) { dialogInterface, _ ->
                    dialogInterface.cancel()
                }
                .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                    hideKeyboard(editText)
                    // Only a non-empty entry without an error is applied; otherwise the dialog is
                    // cancelled and the stored velocity stays as it was, and the return merely
                    // skips that cancel.
                    if (editText.error == null && editText.text.isNotEmpty()) {
                        updateOneRepMaxVelocity(editText.text.toString())

                        return@setPositiveButton
                    }

                    dialogInterface.cancel()
                }
                .show()
            // Called after show so the field already sits in a visible window when the keyboard is
            // requested.
            editText.showKeyboardAfterPresentingAlert()

            // The keyboard's done key repeats the OK button's check, but it dismisses only on a
            // valid entry, so an invalid one leaves the dialog open with its error showing.
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Keeps the soft keyboard from reappearing on the dialog window after it is
                    // hidden below.
                    dialog.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    )

                    hideKeyboard(editText)

                    if (editText.error == null && editText.text.isNotEmpty()) {
                        dialog.dismiss()
                        updateOneRepMaxVelocity(editText.text.toString())
                    }
                }

                // Returning false does not consume the action, so the editor's default handling of
                // the done key still runs.
                return@setOnEditorActionListener false
            }
        }
    }

    /**
     * The view model parses and stores the raw text, and the label is then read back from it in
     * its own formatted form rather than echoing the input.
     */
    private fun updateOneRepMaxVelocity(input: String) {
        equationTestsViewModel.updateOneRepMaxVelocity(input)
        binding.oneRepMaxVelocityFormatted = equationTestsViewModel.formattedOneRepMaxVelocity()
        // Refreshes the R2 panel only if all tests are done; otherwise nothing on screen changes
        // besides the label.
        updateUiIfAllTestsDone()
    }

    /**
     * Half alpha marks the locked rows; the very light row is not touched, so it is the only one
     * usable at first.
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
        // Every emission hides the progress bar first, including a null one, which then leaves the
        // screen unchanged.
        equationTestsViewModel.updatedExercise.observe(this) { updatedExercise ->
            binding.loadingProgressBarEquationTests.hide()

            when (updatedExercise) {
                null -> return@observe
                is ResultWithError.Success -> {
                    // The R2 value sent to analytics is the view model's rounded one.
                    sendCreatedEquationRecordToAnalytics(equationTestsViewModel.roundedR2)

                    showSuccess(
                        R.string.vitruve_success_saving_test,
                        {
                            // Set before the preferences are cleared, so the onDestroy that
                            // follows finish cannot store the tests again.
                            didSave = true

                            try {
                                // Writing null removes this user's stored tests for the exercise,
                                // so reopening the screen starts empty.
                                AppPreferencesFactory.create(this)
                                    .setEquationTestVBTCamForUserForExercise(
                                        userId = sessionData.user.id,
                                        exerciseId = intentData.exercise.id,
                                        equationTests = null
                                    )
                            } catch (e: Throwable) {
                                // A failure to clear is recorded but does not stop the result from
                                // being returned.
                                Firebase.crashlytics.recordException(e)
                                Log.e(TAG, "Error deleting equation: ${e.message}")
                            }

                            // The caller receives RESULT_OK with the updated exercise under
                            // UPDATED_EXERCISE_KEY, and this screen closes.
                            Intent().let {
                                it.putExtra(
                                    UPDATED_EXERCISE_KEY,
                                    updatedExercise.successValue as Serializable?
                                )
                                setResult(RESULT_OK, it)
                                finish()
                            }
                        },
                        null,
                    )
                }
                is ResultWithError.Error -> {
                    // On error the screen stays open and keeps its tests, so the user can try
                    // saving again.
                    showError(updatedExercise.errorValue)
                }
            }
        }
    }

    /**
     * Asks for the weight of the test about to be recorded; the hint and the error message use kg
     * or lb from the user's preferred system of measurement.
     */
    private fun selectWeightForTest(testType: EquationTestType) {
        val weightUnit = when (sessionData.user.preferredSystemOfMeasurement) {
            SystemOfMeasurement.METRIC -> "kg"
            SystemOfMeasurement.IMPERIAL -> "lb"
        }
        val hint = ResourcesCompat(this).getString(R.string.vitruve_lift_weight_with_unit, weightUnit)
        val editText = EditText(this)
        editText.id = R.id.lift_weight_edit_text_equation_tests
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.setSingleLine()
        editText.hint = hint
        editText.setUpForDecimalNumbersInput()
        // Same rules as the velocity field: empty or valid clears the error, anything else shows
        // the allowed range of lift weights.
        editText.afterTextChanged { input ->
            when {
                input.isNullOrEmpty() -> {
                    editText.error = null
                }
                equationTestsViewModel.liftWeightValidation(input) -> {
                    editText.error = null
                }
                else -> {
                    // The bounds come from the kilogram limits in TrainingConstants, formatted by
                    // convertAndFormat, and the unit label is the one chosen above, for example lb
                    // for an imperial user.
                    editText.error = ResourcesCompat(this).getString(
                        R.string.vitruve_invalid_lift_weight,
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SIWeight(TrainingConstants.MIN_LIFT_WEIGHT_IN_KG),
                            false,
                        )!!,
                        equationTestsViewModel.convertAndFormat(
                            UnitWithValue.SIWeight(TrainingConstants.MAX_LIFT_WEIGHT_IN_KG),
                            false,
                        )!!,
                        weightUnit,
                    )
                }
            }
        }

        val dialog = VitruveAlertDialogBuilder(this)
            .setTitle(hint)
            .setView(editText)
            .setNegativeButton(android.R.string.cancel) { dialogInterface, _ ->
                dialogInterface.cancel()
            }
            .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                hideKeyboard(editText)
                // The raw text is passed on; it is converted into the stored weight in
                // openVBTCamCaptureRepetition.
                if (editText.error == null && editText.text.isNotEmpty()) {
                    openVBTCamCaptureRepetition(editText.text.toString(), testType)

                    return@setPositiveButton
                }

                dialogInterface.cancel()
            }
            .show()
        editText.showKeyboardAfterPresentingAlert()

        // As in the velocity dialog, the done key starts the capture only when the entry is valid
        // and otherwise keeps the dialog open.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                )

                hideKeyboard(editText)

                if (editText.error == null && editText.text.isNotEmpty()) {
                    dialog.dismiss()
                    openVBTCamCaptureRepetition(editText.text.toString(), testType)
                }
            }

            return@setOnEditorActionListener false
        }
    }

    /**
     * Registered in a property initializer, so registration happens while the activity is being
     * constructed, before it is started, as the Activity Result API requires.
     */
    private val vbtCamCaptureRepetitionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult

            // The capture's file is deleted before the velocity extras are checked, so it is
            // removed even when the result is then dropped.
            result.data?.getStringExtra("filePath")?.let {
                File(it).vitruveDelete(this)
            }
            // Both the average velocity and the range of motion must be BigDecimal extras; if
            // either is missing, nothing is stored.
            val averageVelocity = result.data?.getSerializableExtra("averageVelocity")
                as? BigDecimal ?: return@registerForActivityResult
            val rangeOfMotion = result.data?.getSerializableExtra("rangeOfMotionInMeters")
                as? BigDecimal ?: return@registerForActivityResult

            // The test type and lift weight come from the view model, set in
            // openVBTCamCaptureRepetition before launching, and not from the capture result.
            equationTestsViewModel.lastSelectedTestType?.let { testType ->
                equationTestsViewModel.updateTestData(
                    testType,
                    VBTCamEquationTest(
                        equationTestsViewModel.lastLiftWeight,
                        averageVelocity,
                        rangeOfMotion,
                    ),
                )

                // Maps the test type to the row binding that shows it.
                val selectedEquationView = when (testType) {
                    EquationTestType.VERY_LIGHT ->
                        binding.veryLightTestIncludeEquationTest
                    EquationTestType.LIGHT ->
                        binding.lightTestIncludeEquationTest
                    EquationTestType.MEDIUM ->
                        binding.mediumTestIncludeEquationTest
                    EquationTestType.HEAVY ->
                        binding.heavyTestIncludeEquationTest
                }
                // Formatted with the same arguments used when rows are restored, so a freshly
                // recorded row looks the same as a restored one.
                selectedEquationView.setWeight(
                    equationTestsViewModel.convertAndFormat(
                        UnitWithValue.SIWeight(equationTestsViewModel.lastLiftWeight),
                        false,
                        2,
                        2,
                    ),
                )
                selectedEquationView.setVelocity(
                    equationTestsViewModel.convertAndFormat(
                        UnitWithValue.SISpeed(averageVelocity),
                        false,
                        2,
                        2,
                    ),
                )
            }

            // Unlocks the next row, shows R2 if this was the last missing test, and persists the
            // tests so a killed process still has them.
            checkLastSelectedTestType()
            updateUiIfAllTestsDone()
            tryToSaveEquationTests()
        }

    private fun openVBTCamCaptureRepetition(liftWeightInput: String, testType: EquationTestType) {
        // The typed weight is converted into the SI weight later wrapped as SIWeight for display;
        // the dialog only calls this after validation passed.
        val liftWeight = equationTestsViewModel.convertValue(
            UnitWithValue.InputWeight(liftWeightInput),
        )!!
        // Kept on the view model rather than in the capture intent, so the weight and row survive
        // recreation while the capture runs and are read back by the result callback.
        equationTestsViewModel.lastLiftWeight = liftWeight
        equationTestsViewModel.lastSelectedTestType = testType

        // The capture receives the range of motion and exercise this screen was opened with.
        val intent = VBTCamCaptureRepetitionActivityIntent(
            this,
            VBTCamCaptureRepetitionActivityIntent.Data(
                intentData.rangeOfMotion,
                intentData.exercise,
            ),
        )

        vbtCamCaptureRepetitionLauncher.launch(intent)
    }

    /**
     * Unlocks rows one step past the heaviest test done, so gaps do not matter: with only very
     * light and medium done the index ends at 2 and light, medium and heavy are all enabled.
     */
    private fun checkLastSelectedTestType() {
        val equationTests = equationTestsViewModel.equationTests()
        // Index of the heaviest test already done, -1 when none
        var lastSelectedTestTypeNumber = -1
        if (equationTests.veryLight != null) lastSelectedTestTypeNumber = 0
        if (equationTests.light != null) lastSelectedTestTypeNumber = 1
        if (equationTests.medium != null) lastSelectedTestTypeNumber = 2
        if (equationTests.heavy != null) lastSelectedTestTypeNumber = 3

        // The very light row is never changed here and stays enabled in every case.
        when (lastSelectedTestTypeNumber) {
            -1 -> {
                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1.0f

                binding.lightTestIncludeEquationTest.root.isEnabled = false
                binding.lightTestIncludeEquationTest.root.alpha = 0.5f

                binding.mediumTestIncludeEquationTest.root.isEnabled = false
                binding.mediumTestIncludeEquationTest.root.alpha = 0.5f

                binding.heavyTestIncludeEquationTest.root.isEnabled = false
                binding.heavyTestIncludeEquationTest.root.alpha = 0.5f
            }
            0 -> {
                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1.0f

                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1.0f

                binding.mediumTestIncludeEquationTest.root.isEnabled = false
                binding.mediumTestIncludeEquationTest.root.alpha = 0.5f

                binding.heavyTestIncludeEquationTest.root.isEnabled = false
                binding.heavyTestIncludeEquationTest.root.alpha = 0.5f
            }
            1 -> {
                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1.0f

                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1.0f

                binding.mediumTestIncludeEquationTest.root.isEnabled = true
                binding.mediumTestIncludeEquationTest.root.alpha = 1.0f

                binding.heavyTestIncludeEquationTest.root.isEnabled = false
                binding.heavyTestIncludeEquationTest.root.alpha = 0.5f
            }
            2, 3 -> {
                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1.0f

                binding.lightTestIncludeEquationTest.root.isEnabled = true
                binding.lightTestIncludeEquationTest.root.alpha = 1.0f

                binding.mediumTestIncludeEquationTest.root.isEnabled = true
                binding.mediumTestIncludeEquationTest.root.alpha = 1.0f

                binding.heavyTestIncludeEquationTest.root.isEnabled = true
                binding.heavyTestIncludeEquationTest.root.alpha = 1.0f
            }
        }
    }

    /**
     * Does nothing when tests are missing; the panel is not hidden again here once it has been
     * shown.
     */
    private fun updateUiIfAllTestsDone() {
        if (equationTestsViewModel.hasAllTestsDone()) {
            binding.r2ValueConstraintLayoutEquationTests.visibility = View.VISIBLE

            // The description and colour come back as resource ids and are resolved here.
            val values = equationTestsViewModel.calculateFormulaAfterFinishingTests()
            binding.formattedR2Value = values.r2
            binding.oneRepMaxWeightFormatted = values.oneRepMax
            binding.formattedR2Description = ResourcesCompat(this).getString(values.r2Description)
            binding.r2color = ResourcesCompat(this).getDrawable(values.backgroudColor)
        }
    }

    /**
     * Reads the tests stored for this user and exercise; when none are stored the screen keeps its
     * empty rows and locked state.
     */
    private fun tryToRestoreEquationTests() {
        try {
            AppPreferencesFactory.create(this)
                .equationTestsVBTCamForUserForExercise(
                    userId = sessionData.user.id,
                    exerciseId = intentData.exercise.id,
                )
                ?.let { equationTests ->
                    equationTestsViewModel.updateEquationTests(equationTests)
                    binding.oneRepMaxVelocityFormatted =
                        equationTestsViewModel.formattedOneRepMaxVelocity()

                    // Inside apply, liftWeight and averageVelocity are the stored test's own
                    // values; the blocks run from lightest to heaviest, so lastSelectedTestType
                    // ends as the heaviest stored type.
                    equationTests.veryLight?.apply {
                        equationTestsViewModel.lastSelectedTestType = EquationTestType.VERY_LIGHT
                        binding.veryLightTestIncludeEquationTest.setWeight(
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SIWeight(liftWeight),
                                false,
                                2,
                                2,
                            ),
                        )
                        binding.veryLightTestIncludeEquationTest.setVelocity(
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SISpeed(averageVelocity),
                                false,
                                2,
                                2,
                            ),
                        )
                    }
                    equationTests.light?.apply {
                        equationTestsViewModel.lastSelectedTestType = EquationTestType.LIGHT
                        binding.lightTestIncludeEquationTest.setWeight(
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SIWeight(liftWeight),
                                false,
                                2,
                                2,
                            ),
                        )
                        binding.lightTestIncludeEquationTest.setVelocity(
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SISpeed(averageVelocity),
                                false,
                                2,
                                2,
                            ),
                        )
                    }
                    equationTests.medium?.apply {
                        equationTestsViewModel.lastSelectedTestType = EquationTestType.MEDIUM
                        binding.mediumTestIncludeEquationTest.setWeight(
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SIWeight(liftWeight),
                                false,
                                2,
                                2,
                            )!!,
                        )
                        binding.mediumTestIncludeEquationTest.setVelocity(
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SISpeed(averageVelocity),
                                false,
                                2,
                                2,
                            ),
                        )
                    }
                    equationTests.heavy?.apply {
                        equationTestsViewModel.lastSelectedTestType = EquationTestType.HEAVY
                        binding.heavyTestIncludeEquationTest.setWeight(
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SIWeight(
                                    liftWeight,
                                ),
                                false,
                                2,
                                2,
                            )!!,
                        )
                        binding.heavyTestIncludeEquationTest.setVelocity(
                            equationTestsViewModel.convertAndFormat(
                                UnitWithValue.SISpeed(averageVelocity),
                                false,
                                2,
                                2,
                            ),
                        )
                        // The R2 panel is only refreshed when a heavy test is stored, because the
                        // check for all tests done sits inside this block.
                        updateUiIfAllTestsDone()
                    }

                    // Applied once after all rows are filled, so the unlocked rows match the
                    // heaviest restored test.
                    checkLastSelectedTestType()
                }
        } catch (e: Throwable) {
            // Any failure while reading or applying the stored tests is recorded and logged, and
            // the screen carries on with whatever was applied before it.
            Firebase.crashlytics.recordException(e)
            Log.e(TAG, "Error restoring equation: ${e.message}")
        }
    }

    private fun tryToSaveEquationTests() {
        // After a successful save the stored tests were cleared on purpose, and writing here would
        // bring them back.
        if (didSave) return

        try {
            // Stores the complete current set each time, replacing whatever was stored for this
            // user and exercise.
            AppPreferencesFactory.create(this)
                .setEquationTestVBTCamForUserForExercise(
                    userId = sessionData.user.id,
                    exerciseId = intentData.exercise.id,
                    equationTests = equationTestsViewModel.equationTests(),
                )
        } catch (e: Throwable) {
            // Failures are recorded and logged but not rethrown, since this also runs from
            // onDestroy and from result callbacks.
            Firebase.crashlytics.recordException(e)
            Log.e(TAG, "Error saving equation: ${e.message}")
        }
    }

    private fun sendCreatedEquationRecordToAnalytics(r2: BigDecimal) {
        val bundle = Bundle()
        // The event carries the exercise id, the user id as a serializable value and R2 as a
        // double.
        bundle.putString("exercise", intentData.exercise.id)
        bundle.putSerializable("uid", sessionData.user.id)
        bundle.putDouble("r2", r2.toDouble())

        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.CREATE_EQUATION_EVENT.title, bundle)
    }

    private fun setExerciseName() {
        // Uses the localized name found for the unique name, falling back to the exercise's own
        // name.
        val exerciseName = ExerciseName.localizedNameOrDefault(
            this, intentData.exercise.uniqueName, intentData.exercise.name
        )
        binding.exerciseNameTextViewEquationTests.text = exerciseName
    }

    private fun setUnits() {
        // Same kg or lb choice as the weight dialog; velocity is labelled m/s for every system of
        // measurement.
        val weightUnit = when (sessionData.user.preferredSystemOfMeasurement) {
            SystemOfMeasurement.METRIC -> "kg"
            SystemOfMeasurement.IMPERIAL -> "lb"
        }
        binding.weightUnit = weightUnit
        binding.velocityUnit = "m/s"
    }

    private fun editEquation(testType: EquationTestType) {
        val options = arrayOf<CharSequence>(ResourcesCompat(this).getString(R.string.vitruve_edit_action))
        // Only a row that already has a test offers the edit option; a long press on an empty row
        // does nothing.
        val equationTests = equationTestsViewModel.equationTests()
        val equationTest = when (testType) {
            EquationTestType.VERY_LIGHT -> equationTests.veryLight
            EquationTestType.LIGHT -> equationTests.light
            EquationTestType.MEDIUM -> equationTests.medium
            EquationTestType.HEAVY -> equationTests.heavy
        }

        equationTest?.let {
            VitruveAlertDialogBuilder(this)
                .setTitle(R.string.vitruve_options)
                .setItems(options) { _, which ->
                    when (which) {
                        // Index 0 is the only item in options, the edit action.
                        0 -> {
                            // Recorded before launching so the edit result is written back to this
                            // row, even if the activity is recreated meanwhile.
                            equationTestsViewModel.lastSelectedTestType = testType

                            val intent = EditEquationActivityIntent(
                                this,
                                EditEquationActivityIntent.Data(equationVbtTest = equationTest),
                            )
                            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an edit activity already in
                            // the task to the front instead of stacking another one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                            editEquationLauncher.launch(intent)
                        }
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .show()
        }
    }

    /**
     * Registered at construction for the same reason as the capture launcher; it handles the
     * edited test for the row chosen in editEquation.
     */
    private val editEquationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult

            // Without a VBTCamEquationTest under this extra the result is ignored and nothing is
            // saved.
            val editedEquationTest =
                result.data?.getSerializableExtra("equationVbtTest") as? VBTCamEquationTest
                    ?: return@registerForActivityResult

            // A new test is built from the edited weight, velocity and range of motion and
            // replaces the one stored for this row in the view model.
            equationTestsViewModel.lastSelectedTestType?.let { testType ->
                equationTestsViewModel.updateTestData(
                    testType,
                    VBTCamEquationTest(
                        editedEquationTest.liftWeight,
                        editedEquationTest.velocity,
                        editedEquationTest.rangeOfMotion,
                    ),
                )

                val selectedEquationView = when (testType) {
                    EquationTestType.VERY_LIGHT ->
                        binding.veryLightTestIncludeEquationTest
                    EquationTestType.LIGHT ->
                        binding.lightTestIncludeEquationTest
                    EquationTestType.MEDIUM ->
                        binding.mediumTestIncludeEquationTest
                    EquationTestType.HEAVY ->
                        binding.heavyTestIncludeEquationTest
                }
                selectedEquationView.setWeight(
                    equationTestsViewModel.convertAndFormat(
                        UnitWithValue.SIWeight(editedEquationTest.liftWeight),
                        false,
                        2,
                        2,
                    ),
                )
                selectedEquationView.setVelocity(
                    equationTestsViewModel.convertAndFormat(
                        UnitWithValue.SISpeed(editedEquationTest.velocity),
                        false,
                        2,
                        2,
                    ),
                )
            }

            // As after a recorded test, R2 and one-rep max are recomputed from the edited values,
            // and the tests are stored.
            updateUiIfAllTestsDone()
            tryToSaveEquationTests()
        }

    companion object {
        /**
         * Tag for the logcat messages written when reading, saving or clearing the stored tests
         * fails.
         */
        const val TAG = "EquationTests"

        /**
         * Extra key under which the result intent carries the updated exercise back to the caller.
         */
        const val UPDATED_EXERCISE_KEY = "updatedExercise"
    }
}
