/*
 * Holds two mutable numbers, lift weight in kilograms and range of motion, both starting at zero,
 * on top of the shared view model base.
 */
package fit.vitruve.vitruve.presentation.views.enterWeight

import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

class EnterWeightViewModel(
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(
    localizedUnitConverter
) {

    companion object {
        const val TAG = "EnterWeightVM"
    }

    var quickTestLiftWeightInKilograms = 0.0

    var quickTestRangeOfMotion = 0.0
}
