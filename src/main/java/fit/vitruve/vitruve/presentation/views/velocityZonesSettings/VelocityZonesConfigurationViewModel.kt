/*
 * Adds nothing to VitruveViewModel; the velocity zones screen calls only its inherited
 * convertAndFormat.
 */
package fit.vitruve.vitruve.presentation.views.velocityZonesSettings

import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

class VelocityZonesConfigurationViewModel(localizedUnitConverter: LocalizedUnitConverter)
    : VitruveViewModel(localizedUnitConverter)
