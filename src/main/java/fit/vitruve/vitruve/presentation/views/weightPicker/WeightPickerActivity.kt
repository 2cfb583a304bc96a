/*
 * A keypad screen for entering a lift weight in the user's preferred unit. Digit, add, decimal and
 * clear buttons all edit one display TextView, and that text is the only input state. Every text
 * change is converted through the view model and checked against the kilogram lift limits, which
 * turns the OK button on or off. OK either hands the converted value back to the caller or opens
 * the training summary. A dismiss flag coming back from the summary is passed on upward, so a
 * chain of screens can close together.
 */
package fit.vitruve.vitruve.presentation.views.weightPicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityWeightPickerBinding
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.trainingSummary.TrainingSummaryActivityIntent
import java.math.BigDecimal
import java.text.DecimalFormatSymbols

open class WeightPickerActivity : VitruveActivity() {

    /**
     * The root binding is inflated lazily, and the nested bindings below come from it, so they
     * only work after onCreate has set this root as the content view.
     */
    private val _binding by lazy { ActivityWeightPickerBinding.inflate(layoutInflater) }
    private val binding by lazy { _binding.layoutWeightPickerContent }
    private val bindingButtons by lazy { binding.layoutWeightPickerContentButtons }
    /**
     * Built from the launching intent on first use; the OK handler reads it to choose between
     * returning a result and opening the summary.
     */
    private val intentData by lazy { WeightPickerActivityIntent.Data(intent) }

    private val weightPickerViewModel: WeightPickerViewModel by viewModels {
        ViewModelFactory { getInjected(WeightPickerViewModel::class) }
    }

    /**
     * Read once from the default locale. Every string this activity writes to the display uses
     * this separator instead of ".", so the display shows "2,5" in a comma locale.
     */
    private val localizedDecimalSeparator: String
            by lazy { DecimalFormatSymbols.getInstance().decimalSeparator.toString() }

    /**
     * Registered at field initialisation, because the Activity Result API requires registration
     * before the activity is started. If the summary returns data with the flag set, this screen
     * finishes with the flag set too, passing the dismissal to its own caller. With no data, or
     * with the flag false, the screen stays open.
     */
    private val trainingSummaryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        result.data?.let {
            if (it.getBooleanExtra("shouldDismissPreviousScreens", false)) {
                finishWeightPickerActivity(true)
            }
        }
    }

    /**
     * region Override functions
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(_binding.root)
        setUpUi()
        supportActionBar?.hide()
        window.statusBarColor =
            ResourcesCompat(this).getColor(R.color.weight_picker_background_color)

    }

    /**
     * The display is cleared before observeDisplayTextChanges attaches its listener, so the
     * initial clear does not run the OK check. The OK button starts disabled from setUpOkButton
     * instead.
     */
    private fun setUpUi() {
        setUpWeightUnitTextView()
        setUpDisplayTextView()
        setUpAddButton()
        setUpDecimalButton()
        setUpOkButton()
        setUpAddButtonActions()
        setUpNormalButtonActions()
        setUpClearButtonAction()
        setUpDecimalButtonAction()
        setUpOkButtonAction()
        setUpCloseButtonAction()
        observeDisplayTextChanges()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val numberAsInputUnit = binding.weightDisplayTextViewWeightPicker.text.toString()
        // The converted SI value is saved rather than the raw text, so it can be formatted again
        // on restore. If conversion fails, as it can for an empty display, nothing is saved and
        // the restored screen starts empty.
        val conversionResult = weightPickerViewModel.convertValue(UnitWithValue.InputWeight(numberAsInputUnit))
            ?: return
        outState.putSerializable("weight", conversionResult)
    }

    /**
     * This runs after onCreate, so it overwrites the cleared display. The text observer is already
     * attached at that point, so the OK button state is worked out again from the restored value.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val savedValueSerializable = savedInstanceState.getSerializable("weight")
        val savedValue = savedValueSerializable as? BigDecimal
            ?: return
        with (binding.weightDisplayTextViewWeightPicker) {
            text = weightPickerViewModel
                .convertAndFormat(UnitWithValue.SIWeight(savedValue), false, isGroupingUsed = false)
        }
    }

    /**
     * Replaces the default back handling without calling super. It logs the close event and
     * finishes with RESULT_OK and the dismiss flag false.
     */
    override fun onBackPressed() {
        sendWeightCloseRecordToAnalytics()
        finishWeightPickerActivity(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * end region Override functions
     */

    private fun setUpWeightUnitTextView() {
        binding.weightUnitTextViewWeightPicker.text =
            when (sessionData.user.preferredSystemOfMeasurement) {
                SystemOfMeasurement.METRIC -> "kg"
                SystemOfMeasurement.IMPERIAL -> "lb"
            }
    }

    private fun setUpDisplayTextView() {
        with (binding.weightDisplayTextViewWeightPicker) {
            hint = "0"
            clearDisplayText()
        }
    }

    private fun setUpAddButton() {
        with (bindingButtons) {
            // Only the 2.5 label goes through the view model's formatter, since it is the only one
            // with a fractional part; the whole-number labels are written as literals.
            addTwoPointFiveButtonWeightPicker.text = "+${formatAddNumber("2.5")}"
            addFiveButtonWeightPicker.text = "+${"5"}"
            addTenButtonWeightPicker.text = "+${"10"}"
            addTwentyButtonWeightPicker.text = "+${"20"}"
            addTwentyFiveButtonWeightPicker.text = "+${"25"}"
        }
    }

    private fun setUpDecimalButton() {
        bindingButtons.decimalButtonWeightPicker.text = localizedDecimalSeparator
    }

    private fun setUpOkButton() {
        // Stays disabled until the text observer finds a convertible value inside the lift range.
        bindingButtons.okButtonWeightPicker.isEnabled = false
    }

    private fun setUpAddButtonActions() {
        with (bindingButtons) {
            setUpOnButtonClickAddValueToDisplay(addTwoPointFiveButtonWeightPicker, "2.5")
            setUpOnButtonClickAddValueToDisplay(addFiveButtonWeightPicker, "5")
            setUpOnButtonClickAddValueToDisplay(addTenButtonWeightPicker, "10")
            setUpOnButtonClickAddValueToDisplay(addTwentyButtonWeightPicker, "20")
            setUpOnButtonClickAddValueToDisplay(addTwentyFiveButtonWeightPicker, "25")
        }
    }

    private fun setUpNormalButtonActions() {
        with (bindingButtons) {
            setUpOnButtonClickAppendDigitToDisplay(zeroButtonWeightPicker, 0)
            setUpOnButtonClickAppendDigitToDisplay(oneButtonWeightPicker, 1)
            setUpOnButtonClickAppendDigitToDisplay(twoButtonWeightPicker, 2)
            setUpOnButtonClickAppendDigitToDisplay(threeButtonWeightPicker, 3)
            setUpOnButtonClickAppendDigitToDisplay(fourButtonWeightPicker, 4)
            setUpOnButtonClickAppendDigitToDisplay(fiveButtonWeightPicker, 5)
            setUpOnButtonClickAppendDigitToDisplay(sixButtonWeightPicker, 6)
            setUpOnButtonClickAppendDigitToDisplay(sevenButtonWeightPicker, 7)
            setUpOnButtonClickAppendDigitToDisplay(eightButtonWeightPicker, 8)
            setUpOnButtonClickAppendDigitToDisplay(nineButtonWeightPicker, 9)
        }
    }

    private fun setUpClearButtonAction() {
        bindingButtons.clearButtonWeightPicker.setOnClickListener { clearDisplayText() }
    }

    private fun setUpDecimalButtonAction() {
        bindingButtons.decimalButtonWeightPicker.setOnClickListener {
            val numberEnteredString = binding.weightDisplayTextViewWeightPicker.text.toString()
            // Only one separator is allowed. An empty display becomes "0" plus the separator, so
            // the text never starts with a bare separator.
            if (localizedDecimalSeparator in numberEnteredString) {
                return@setOnClickListener
            }
            if (numberEnteredString.isEmpty()) {
                binding.weightDisplayTextViewWeightPicker.text = "0$localizedDecimalSeparator"
            } else {
                binding.weightDisplayTextViewWeightPicker.text =
                    numberEnteredString.plus(localizedDecimalSeparator)
            }
        }
    }

    private fun setUpOkButtonAction() {
        bindingButtons.okButtonWeightPicker.setOnClickListener {
            val numberEnteredString = binding.weightDisplayTextViewWeightPicker.text.toString()
            // Conversion and validation run again on click instead of relying on the button's
            // enabled state. A failure of either silently ignores the tap.
            val conversionResult = weightPickerViewModel.convertValue(UnitWithValue.InputWeight(numberEnteredString))
                ?: return@setOnClickListener
            if (!weightPickerViewModel.validateLiftWeight(conversionResult)) {
                return@setOnClickListener
            }
            Log.v(TAG, conversionResult.toString())
            sendWeightPickRecordToAnalytics(conversionResult)
            // When the picker was opened from the summary, the weight goes back as a result;
            // otherwise a new summary is launched for the exercise with this weight.
            if (intentData.fromTrainingSummary) {
                Intent().apply {
                    putExtra("liftWeightInKilograms", conversionResult)
                    setResult(Activity.RESULT_OK, this)
                    finish()
                }
            } else {
                val intent = TrainingSummaryActivityIntent(
                    this,
                    TrainingSummaryActivityIntent.Data(intentData.exercise, conversionResult)
                )
                // REORDER_TO_FRONT brings an existing summary instance in the task to the front
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                trainingSummaryLauncher.launch(intent)
            }
        }
    }

    private fun observeDisplayTextChanges() {
        binding.weightDisplayTextViewWeightPicker.afterTextChanged { displayText ->
            if (displayText == null) {
                return@afterTextChanged
            }

            // Text that cannot be converted disables OK. Convertible text enables it only inside
            // the inclusive range from the minimum to the maximum kilogram limit.
            val conversionResult = weightPickerViewModel.convertValue(UnitWithValue.InputWeight(displayText))
                ?: run {
                    bindingButtons.okButtonWeightPicker.isEnabled = false
                    return@afterTextChanged
                }

            bindingButtons.okButtonWeightPicker.isEnabled =
                conversionResult in TrainingConstants.MIN_LIFT_WEIGHT_IN_KG..TrainingConstants.MAX_LIFT_WEIGHT_IN_KG
        }
    }

    private fun sendWeightPickRecordToAnalytics(weight: BigDecimal) {
        val weightBundle = Bundle().apply {
            putString("uid", sessionData.uid)
            // The BigDecimal is sent as a double, so very long decimals may be rounded in
            // analytics.
            putDouble("weight", weight.toDouble())
        }
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.SELECT_WEIGHT_EVENT.title, weightBundle)
    }

    private fun sendWeightCloseRecordToAnalytics() {
        val weightBundle = Bundle()
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.WEIGHT_CLOSE_EVENT.title, weightBundle)
    }

    /**
     * Both paths finish with RESULT_OK; callers tell them apart only by the
     * shouldDismissPreviousScreens extra.
     */
    private fun finishWeightPickerActivity(
        shouldDismissPreviousScreens: Boolean
    ) {
        Intent().apply {
            putExtra("shouldDismissPreviousScreens", shouldDismissPreviousScreens)
            setResult(Activity.RESULT_OK, this)
            finish()
        }
    }

    private fun setUpOnButtonClickAddValueToDisplay(button: Button, value: String) {
        button.setOnClickListener { addValueToDisplayText(value) }
    }

    private fun setUpOnButtonClickAppendDigitToDisplay(button: Button, digit: Int) {
        button.setOnClickListener { appendDigitToDisplayText(digit) }
    }

    private fun clearDisplayText() {
        with (binding.weightDisplayTextViewWeightPicker) {
            text = String.empty
        }
    }

    private fun appendDigitToDisplayText(digit: Int) {
        val displayText = binding.weightDisplayTextViewWeightPicker.text.toString()
        // A leading zero is rejected only on an empty display; after "0" plus the separator, zeros
        // can be typed.
        if (displayText.isEmpty() && digit == 0) {
            return
        }

        val numberParts = displayText.split(localizedDecimalSeparator)

        val decimalPart = numberParts.getOrNull(1)
        // For example, "12,5" followed by 7 gives "12,57", and any further digit is rejected. Text
        // without a separator splits into one part, so decimalPart is null.
        if (decimalPart != null && decimalPart.length == 2) { // Ensure a maximum of two decimal places
            return
        }

        // The candidate text is checked against the maximum only, not the minimum, so small
        // partial values like "1" can still be typed on the way to larger numbers.
        displayText.plus(digit)
            .let { newDisplayText ->
                // Ensure that the user cannot enter a number that is too large
                val weightInKilograms = weightPickerViewModel.convertValue(UnitWithValue.InputWeight(newDisplayText))?: return
                if (weightInKilograms > TrainingConstants.MAX_LIFT_WEIGHT_IN_KG) {
                    return
                }
                binding.weightDisplayTextViewWeightPicker.text = newDisplayText
            }
    }

    /**
     * On an empty display the button value is written directly, without validation; for example
     * "2.5" becomes "2,5" in a comma locale. Otherwise the display is parsed, the value is added,
     * and the sum is converted and validated. For example, "12,5" plus "10" gives 22.5, shown as
     * "22,5". If the sum fails validation, the display is left unchanged.
     */
    private fun addValueToDisplayText(value: String) {
        val displayText = binding.weightDisplayTextViewWeightPicker.text.toString()

        if (displayText.isEmpty()) { // If the display text is empty the value must be set
            val valueBigDecimal = BigDecimal(value).toPlainString()
                .replace(".", localizedDecimalSeparator)

            binding.weightDisplayTextViewWeightPicker.text = valueBigDecimal

            return
        }

        // If the display text is not empty the value must be added to the existing value

        val numberEnteredBigDecimal = weightPickerViewModel.parseValue(displayText)
            ?: return

        // The sum is exact BigDecimal arithmetic, and toPlainString below keeps the result out of
        // exponent notation.
        val addInnerConversionResult = numberEnteredBigDecimal + BigDecimal(value)
        val innerConversionResult = weightPickerViewModel.convertValue(UnitWithValue.InputWeightValue(addInnerConversionResult))
            ?: return
        if (weightPickerViewModel.validateLiftWeight(innerConversionResult)) {
            binding.weightDisplayTextViewWeightPicker.text = addInnerConversionResult
                .toPlainString()
                .replace(".", localizedDecimalSeparator)
        }
    }

    /**
     * Used only for the 2.5 button label.
     */
    private fun formatAddNumber(value: String) = weightPickerViewModel
        .formatGenericValue(BigDecimal(value))


    private fun setUpCloseButtonAction() {
        // The binding exposes this view as nullable, so on layouts without it no close listener is
        // attached. A tap goes through the same path as the back button.
        binding.closeImageViewWeightPicker?.setOnClickListener {
            onBackPressed()
        }
    }

    companion object {
        /**
         * Log tag for the verbose entry written when OK accepts a weight.
         */
        private const val TAG = "WeightPicker"
    }
}
