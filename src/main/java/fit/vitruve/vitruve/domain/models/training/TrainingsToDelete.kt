/*
 * Bundles a day, an exercise unique name and an onlyUnfinished flag into one serializable value.
 */
package fit.vitruve.vitruve.domain.models.training

import java.io.Serializable
import java.util.Date

data class TrainingsToDelete(
    val dayDate: Date,
    val exerciseUniqueName: String,
    val onlyUnfinished: Boolean
) : Serializable
