/*
 * Serializable record pairing an icon image path with an optional unique name.
 */
package fit.vitruve.vitruve.presentation.models

import java.io.Serializable

data class ExerciseIcon(
    val imagePath: String,
    val uniqueName: String?,
) : Serializable
