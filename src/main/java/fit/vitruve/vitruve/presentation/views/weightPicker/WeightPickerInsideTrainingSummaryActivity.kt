/*
 * Reuses WeightPickerActivity unchanged under a separate activity class.
 */
package fit.vitruve.vitruve.presentation.views.weightPicker

class WeightPickerInsideTrainingSummaryActivity : WeightPickerActivity()
