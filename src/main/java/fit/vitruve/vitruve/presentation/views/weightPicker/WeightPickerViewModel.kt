/*
 * Gives the weight picker lift-weight validation by passing the kilogram value straight to the
 * DataValidator and returning its verdict. The unit converter only goes to the VitruveViewModel
 * base.
 */
package fit.vitruve.vitruve.presentation.views.weightPicker

import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import java.math.BigDecimal

class WeightPickerViewModel(
    private val dataValidator: DataValidator,
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(localizedUnitConverter) {

    fun validateLiftWeight(weightInKilograms: BigDecimal): Boolean =
        dataValidator.validateLiftWeight(weightInKilograms)
}
