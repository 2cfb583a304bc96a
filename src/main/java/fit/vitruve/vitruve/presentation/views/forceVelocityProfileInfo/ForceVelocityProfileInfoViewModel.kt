/*
 * Gives the force-velocity info screen a view model that adds nothing to VitruveViewModel beyond
 * handing it the unit converter.
 */
package fit.vitruve.vitruve.presentation.views.forceVelocityProfileInfo

import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

class ForceVelocityProfileInfoViewModel(localizedUnitConverter: LocalizedUnitConverter) :
    VitruveViewModel(localizedUnitConverter) {
}
