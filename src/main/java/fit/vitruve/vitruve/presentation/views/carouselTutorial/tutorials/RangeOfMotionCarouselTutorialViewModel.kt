/*
 * Adds nothing of its own and only passes the LocalizedUnitConverter up to VitruveViewModel.
 */
package fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials

import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

class RangeOfMotionCarouselTutorialViewModel(
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(localizedUnitConverter)
