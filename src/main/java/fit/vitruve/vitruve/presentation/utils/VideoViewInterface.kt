/*
 * Declares an empty interface with no members for types to implement.
 */
package fit.vitruve.vitruve.presentation.utils

interface VideoViewInterface {}
