package fit.vitruve.vitruve.presentation.utils.extensions

import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.widget.EditText

import java.text.DecimalFormatSymbols

/** Allow only emails valid characters to the input. */
fun EditText.setUpEmailFilter() {
    keyListener = DigitsKeyListener.getInstance("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!#\$%&'*+-/=?^_`{|}~(),.:;<>@[\\]-[]")
    setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
}

/**
 * Do not copy paste text with white spaces.
 *
 * */
fun EditText.setUpNoSpaceFilter() {

    // Returning "" drops the whole inserted chunk and null keeps it unchanged. Deletions still
    // work because their source is already empty.
    val filter = InputFilter { source: CharSequence, _, _, dest, _, _ ->

        // confirm if permitted the keyboard input has not whitespace character
        // (the current inserted character by keyboard)
        source.forEach {
            if (it.isWhitespace()) {
                return@InputFilter ""
            }
        }

        // reject any input while the text already in the field contains a whitespace character
        dest.forEach {
            // Once the field holds any whitespace, every later insertion is rejected, not only the
            // one that contains a space.
            if (it.isWhitespace()) {
                return@InputFilter ""
            }
        }

        null
    }

    // Appending keeps any filters already set, such as a length limit.
    filters += filter
}

/**
 * Do not allow to type space at the beginning of text.
 * Do not allow to type multiple spaces.
 */
fun EditText.setUpNameFilter() {
    setUpNoSpaceAtBeginningFilter()
    setUpNoMultipleSpacesFilter()
}

fun EditText.setUpNoSpaceAtBeginningFilter() {

    val filter = InputFilter { source: CharSequence, _, _, _, dstart, _ ->
        val character = source.firstOrNull()
        if (dstart == 0 && character != null && character.isWhitespace()) {
            // Only insertions at position 0 are trimmed, so pasting " Ann " there inserts "Ann".
            // Spaces typed later in the text are kept.
            return@InputFilter source.trim()
        }
        null
    }
    filters += filter
}

fun EditText.setUpNoMultipleSpacesFilter() {

    val filter = InputFilter { source: CharSequence, _, _, dest, dstart, dend ->
        val noMultipleSpacesPattern = Regex("[^\\s]*\\s{2,}[^\\s]*", RegexOption.IGNORE_CASE)
        val finalString = lazy {
            // Built only when the source and dest checks both pass, because || stops early.
            // Example: dest "Ann ", dstart=dend=4, source " " gives "Ann  ".
            StringBuilder().insert(0, dest.toString()).replace(dstart, dend, source.toString()).toString()
        }

        val sourceViolatesRegex = noMultipleSpacesPattern.containsMatchIn(source)
        val destViolatesRegex = noMultipleSpacesPattern.containsMatchIn(dest)

        if (sourceViolatesRegex || destViolatesRegex || noMultipleSpacesPattern.containsMatchIn(finalString.value))
            // Trimming removes the outer whitespace of the insertion, so a single typed space
            // becomes "".
            source.trim()
        else
            null
    }
    filters += filter
}

/** Allow only decimal numbers separated with device decimal separator to be typed. */

fun EditText.setUpForDecimalNumbersInput() {
    // Read once at setup, so a locale change afterwards is not picked up by this field.
    val decimalSeparator = DecimalFormatSymbols.getInstance().decimalSeparator

    // allow only numbers, ',', '.' and device decimal separator
    keyListener = DigitsKeyListener.getInstance(
        setOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ',', '.', decimalSeparator).joinToString("")
    )
    // Changes only the keyboard shown; the key listener set above still limits which characters
    // are accepted.
    setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER)
    setSingleLine()

    //detect decimal separator used by user "',' or '.' " then change it to device decimal separator.
    afterTextChanged { stringValue: String? ->
        stringValue ?: return@afterTextChanged

        if (stringValue.contains(',') && ',' != decimalSeparator) {
            // setText runs this callback again. The second pass finds no ',' and stops.
            setText(stringValue.replace(',', decimalSeparator))
            // The replacement is one character for one, so the old length moves the cursor to the
            // end of the new text.
            setSelection(stringValue.length)
        }

        if (stringValue.contains('.') && '.' != decimalSeparator) {
            setText(stringValue.replace('.', decimalSeparator))
            setSelection(stringValue.length)
        }
    }
}
