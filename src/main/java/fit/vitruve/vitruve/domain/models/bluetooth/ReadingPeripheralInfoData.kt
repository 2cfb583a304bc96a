/*
 * Holds two mutable strings, each defaulting to String.empty, that callers can reassign in place.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

import fit.vitruve.vitruve.presentation.utils.extensions.empty

data class ReadingPeripheralInfoData(var repetitionString: String = String.empty, var teethDistanceString: String = String.empty)
