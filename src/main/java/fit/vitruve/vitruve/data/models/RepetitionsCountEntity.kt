/*
 * Gson model holding a nullable repetition count read from JSON.
 */
package fit.vitruve.vitruve.data.models

import com.google.gson.annotations.SerializedName

data class RepetitionsCountEntity(
    @SerializedName("repetitions")
    val repetitions: Int?,
)
