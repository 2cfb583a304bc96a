/*
 * Gson fills this icon record from JSON keys of the same names, and it is also Java-serializable.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ExerciseIconDto(
    @SerializedName("imagePath")
    val imagePath: String,
    @SerializedName("uniqueName")
    val uniqueName: String,
    @SerializedName("imageData")
    val imageData: String
): Serializable
