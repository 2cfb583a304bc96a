/*
 * Adds no members of its own and only passes the unit converter on to VitruveViewModel.
 */
package fit.vitruve.vitruve.presentation.views.editEquations

import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

class EditEquationViewModel(
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(localizedUnitConverter)
