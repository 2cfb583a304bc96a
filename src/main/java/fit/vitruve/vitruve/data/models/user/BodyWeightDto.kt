/*
 * Holds one body-weight reading for Gson, which maps the JSON key "timestamp" to date and "value"
 * to valueInKilograms.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.data.models.FirestoreTimestamp

import java.io.Serializable
import java.math.BigDecimal

data class BodyWeightDto(
    @SerializedName("timestamp")
    val date: FirestoreTimestamp,

    @SerializedName("value")
    val valueInKilograms: BigDecimal
) : Serializable
