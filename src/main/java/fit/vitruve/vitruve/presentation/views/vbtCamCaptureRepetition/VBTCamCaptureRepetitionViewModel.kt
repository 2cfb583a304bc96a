/*
 * Gives the camera repetition capture screen its speed check and its speed-limit labels.
 * Validation is delegated to the injected DataValidator. The two format methods pass the fixed
 * minimum and maximum repetition speeds from TrainingConstants, as SI speeds, to the inherited
 * convertAndFormat without a unit symbol. Their results are asserted non-null.
 */
package fit.vitruve.vitruve.presentation.views.vbtCamCaptureRepetition

import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

import java.math.BigDecimal

class VBTCamCaptureRepetitionViewModel(private val dataValidator: DataValidator,
                                       localizedUnitConverter: LocalizedUnitConverter
): VitruveViewModel(localizedUnitConverter) {

    fun validateAverageVelocity(averageVelocity: BigDecimal): Boolean {
        return dataValidator.validateRepetitionSpeed(averageVelocity)
    }

    fun formattedMinRepVelocity(): String {
        return convertAndFormat(
            unitWithValue = UnitWithValue.SISpeed(
                value = TrainingConstants.MIN_REPETITION_SPEED_IN_METERS_PER_SECOND), includeSymbol = false)!!
    }

    fun formattedMaxRepVelocity(): String {
        return convertAndFormat(
            unitWithValue = UnitWithValue.SISpeed(
                value = TrainingConstants.MAX_REPETITION_SPEED_IN_METERS_PER_SECOND), includeSymbol = false)!!
    }
}
