/*
 * Tests whether one inclusive integer range lies wholly inside another, so 2..5 in 1..5 is true
 * but 0..5 is not.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import kotlin.ranges.IntRange

operator fun IntRange.contains(otherRange: IntRange): Boolean = otherRange.first >= this.first && otherRange.last <= this.last
