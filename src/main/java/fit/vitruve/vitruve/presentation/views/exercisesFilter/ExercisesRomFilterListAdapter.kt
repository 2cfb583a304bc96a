/*
 * Supplies a parent filter list adapter with a range-of-motion picker. Its values are whole
 * centimetres from the training constants' minimum to maximum, its labels are in centimetres or
 * feet, and each exercise's own range of motion is its starting value.
 */
package fit.vitruve.vitruve.presentation.views.exercisesFilter

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.TrainingConstants

class ExercisesRomFilterListAdapter(filesStorageRepository: FilesStorageRepository) :
    VitruveFilterListAdapter(filesStorageRepository) {
    override val numberPickerId: Int = R.id.range_of_motion_filter_number_picker_settings
    /**
     * Values stay in centimetres whatever system the user prefers; only the labels change.
     */
    private val pickerIntList = (TrainingConstants.MIN_RANGE_OF_MOTION_IN_CM..TrainingConstants.MAX_RANGE_OF_MOTION_IN_CM).toList()
    override fun getPickerIntList() = pickerIntList
    /**
     * Labels are built once, when the adapter is constructed, from the session user's preference
     * at that moment.
     */
    private val formattedStringByPickerIntList = pickerIntList.map {
        when(getSessionData().user.preferredSystemOfMeasurement) {
            SystemOfMeasurement.METRIC -> "$it"
            // 30.48 centimetres per foot
            SystemOfMeasurement.IMPERIAL -> "%.2f".format(it / 30.48)
        }
    }.toTypedArray()
    override fun getFormattedStringByPickerIntList() = formattedStringByPickerIntList

    private fun getSessionData(): SessionData = getInjected()

    /**
     * Returns the exercise's stored range of motion directly, with no fallback.
     */
    override fun setupDataThatChanges(exerciseItem: BaseExercisesListItem): Int =
        exerciseItem.exercise.rangeOfMotionROM
}
