/*
 * Constant names are the extra keys both weight-picker intents use.
 */
package fit.vitruve.vitruve.presentation.views.weightPicker

internal enum class WeightPickerIntentKey {
    EXERCISE,
    FROM_TRAINING_SUMMARY
}
