/*
 * Holds vitruveTags and userTags as two string lists Gson fills from same-named JSON keys.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ExerciseTag (
    @SerializedName("vitruveTags")
    val vitruveTags: List<String>,
    @SerializedName("userTags")
    val userTags: List<String>
): Serializable
