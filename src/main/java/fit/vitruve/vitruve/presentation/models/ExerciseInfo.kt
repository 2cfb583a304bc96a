/*
 * Serializable record of an exercise's id, unique name and name, all non-null.
 */
package fit.vitruve.vitruve.presentation.models

import java.io.Serializable

data class ExerciseInfo(
    val id: String,
    val uniqueName: String,
    val name: String
) : Serializable
