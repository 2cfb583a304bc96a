/*
 * Describes which trainings to delete, namely one exercise on one day given in seconds, optionally
 * limited to unfinished ones.
 */
package fit.vitruve.vitruve.data.models.training

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TrainingsToDeleteDto(
    @SerializedName(value = "dayTimestampInSeconds")
    val dayTimestampInSeconds: Long,
    @SerializedName(value = "exerciseId")
    val exerciseUniqueName: String,
    @SerializedName(value = "onlyUnfinished")
    val onlyUnfinished: Boolean,
) : Serializable
