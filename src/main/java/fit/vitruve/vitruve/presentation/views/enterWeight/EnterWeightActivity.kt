/*
 * Collects the weight for a velocity-based quick or equation test, then drives a two-step result
 * flow. The start button launches repetition capture. The returned average velocity and the
 * entered weight give a one-rep max, and a review screen is launched with them. Weight and range
 * of motion are stored in the view model as doubles and exposed here as BigDecimal properties, so
 * capture results and retakes read them back from there. The review screen either closes this
 * screen with RESULT_OK or, with code 10, restarts capture using the stored range of motion.
 */
package fit.vitruve.vitruve.presentation.views.enterWeight

import android.os.Bundle
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityEnterWeightBinding
import fit.vitruve.vitruve.domain.models.training.NewVBTCamRepetition
import fit.vitruve.vitruve.presentation.models.EquationTestType
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.setUpForDecimalNumbersInput
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.quickTestReviewScreen.QuickTestReviewScreenActivityIntent
import fit.vitruve.vitruve.presentation.views.vbtCamCaptureRepetition.VBTCamCaptureRepetitionActivityIntent
import java.math.BigDecimal

class EnterWeightActivity : VitruveActivity() {
    private val binding by lazy { ActivityEnterWeightBinding.inflate(layoutInflater) }
    private val intentData by lazy { EnterWeightActivityIntent.Data(intent) }
    /**
     * The getter goes through toString, so a stored 82.5 becomes BigDecimal("82.5") rather than
     * the long binary expansion that BigDecimal(double) would give.
     */
    private var quickTestLiftWeightInKilograms: BigDecimal
        get() = BigDecimal(enterWeightViewModel.quickTestLiftWeightInKilograms.toString())
        set(value) { enterWeightViewModel.quickTestLiftWeightInKilograms = value.toDouble() }
    private var quickTestRangeOfMotion: BigDecimal
        get() = BigDecimal(enterWeightViewModel.quickTestRangeOfMotion.toString())
        set(value) { enterWeightViewModel.quickTestRangeOfMotion = value.toDouble() }
    private val enterWeightViewModel by viewModels<EnterWeightViewModel> {
        ViewModelFactory { getInjected(EnterWeightViewModel::class) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setUpUi()
    }

    /**
     * Both launchers are registered as field initialisers, because registerForActivityResult must
     * run before the activity reaches STARTED.
     */
    private val quickTestCaptureRepetitionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // A cancelled capture, or a result without a BigDecimal velocity extra, is ignored and
        // leaves this screen as it is.
        if (it.resultCode != RESULT_OK) return@registerForActivityResult
        val averageVelocity =
            it.data?.getSerializableExtra("averageVelocity") as? BigDecimal
                ?: return@registerForActivityResult

        // Only the exercise's first formula is used, and first() throws if the exercise has none.
        val oneRepMax = TrainingUtils.calculateOneRepMax(
            averageVelocity,
            quickTestLiftWeightInKilograms,
            intentData.exercise.formulas.first()
        )

        // May be null; it is passed to the review screen unchanged.
        val traceFilePath = it.data?.getStringExtra("filePath")
        quickTestReviewResultLauncher.launch(
            QuickTestReviewScreenActivityIntent(
                this,
                QuickTestReviewScreenActivityIntent.Data(
                    NewVBTCamRepetition(
                        averageVelocity,
                        quickTestLiftWeightInKilograms,
                        quickTestRangeOfMotion,
                        oneRepMax,
                        intentData.exercise.uniqueName,
                        intentData.exercise.id,
                        sessionData.user.getCurrentWeight().value
                    ),
                    intentData.exercise.name,
                    traceFilePath
                )
            )
        )
    }
    private val quickTestReviewResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Any other result code, such as a cancel, does nothing and leaves the user here to change
        // the weight.
        when (it.resultCode) {
            RESULT_OK -> {
                // Reports success to the screen that started this one before closing.
                setResult(RESULT_OK)
                finish()
            }
            // Result code 10: the user asked to record the repetition again
            10 -> launchQuickTestRepetitionCaptureAgain()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts like back, and super still runs afterwards.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    private fun setUpUi() {
        setUpUiByTestType()
        setUpEditText()
        setUpStartButtonClick()
        setUnit()
    }

    private fun setUpUiByTestType() {
        // A null testType, which is the Data default, falls to the else branch: quick-test title
        // with the medium label.
        when (intentData.testType) {
            EquationTestType.VERY_LIGHT -> setStrings(
                getString(R.string.vitruve_equation_very_light_test_name),
                getString(R.string.vitruve_very_light),
                getString(R.string.vitruve_very_light_test_percentage)
            )
            EquationTestType.LIGHT -> setStrings(
                getString(R.string.vitruve_equation_light_test_name),
                getString(R.string.vitruve_light),
                getString(R.string.vitruve_light_test_percentage)
            )
            EquationTestType.MEDIUM -> setStrings(
                getString(R.string.vitruve_equation_medium_test_name),
                getString(R.string.vitruve_medium),
                getString(R.string.vitruve_medium_test_percentage)
            )
            EquationTestType.HEAVY -> setStrings(
                getString(R.string.vitruve_equation_heavy_test_name),
                getString(R.string.vitruve_heavy),
                getString(R.string.vitruve_heavyt_test_percentage)
            )
            else -> setStrings(
                getString(R.string.vitruve_quick_test),
                getString(R.string.vitruve_medium),
                getString(R.string.vitruve_quick_test_percentage)
            )
        }
    }

    private fun setStrings(
        actionBarTitle: String,
        testType: String,
        percentageOfRm: String
    ) {
        title = actionBarTitle
        binding.testTypeTextViewEnterWeight.text = testType
        binding.percentageOfRmTextViewEnterWeight.text = percentageOfRm
    }

    private fun setUnit() {
        // This sets only the label. The typed number stays in the user's preferred unit until
        // convertValue handles it at click time.
        binding.unitTextViewEnterWeight.text = when(sessionData.user.preferredSystemOfMeasurement) {
            SystemOfMeasurement.METRIC -> "kg"
            SystemOfMeasurement.IMPERIAL -> "lb"
        }
    }

    private fun setUpEditText() {
        val editText = binding.editTextEnterWeight
        editText.setSingleLine()
        editText.setUpForDecimalNumbersInput()
        editText.afterTextChanged {
            // Any non-empty text enables the button, even text that may not parse. Parsing is
            // checked only on click, where convertValue can return null.
            val buttonEnabled = it != null && it != ""
            binding.startButtonEnterWeight.isEnabled = buttonEnabled
            binding.startButtonEnterWeight.isClickable = buttonEnabled
        }
    }

    private fun setUpStartButtonClick() {
        binding.startButtonEnterWeight.setOnClickListener {
            // A null result makes the click do nothing, so no capture starts and no state changes.
            val quickTestLiftWeightInKilograms = enterWeightViewModel.convertValue(
                UnitWithValue.InputWeight(binding.editTextEnterWeight.text.toString())
            ) ?: return@setOnClickListener

            // The explicit this is needed because the local value shadows the property it is
            // stored into.
            this.quickTestLiftWeightInKilograms = quickTestLiftWeightInKilograms
            // Stored so that a retake requested by the review screen can reuse the same range of
            // motion.
            quickTestRangeOfMotion = intentData.rangeOfMotion
            val intent = VBTCamCaptureRepetitionActivityIntent(
                this,
                VBTCamCaptureRepetitionActivityIntent.Data(
                    intentData.rangeOfMotion,
                    intentData.exercise
                )
            )
            quickTestCaptureRepetitionLauncher.launch(intent)
        }
    }

    private fun launchQuickTestRepetitionCaptureAgain() {
        // Reads the range of motion stored at the last click, which is the same value as
        // intentData.rangeOfMotion.
        val intent = VBTCamCaptureRepetitionActivityIntent(
            this,
            VBTCamCaptureRepetitionActivityIntent.Data(
                quickTestRangeOfMotion,
                intentData.exercise)
        )
        quickTestCaptureRepetitionLauncher.launch(intent)
    }
}
