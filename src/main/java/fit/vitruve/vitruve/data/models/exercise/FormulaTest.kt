/*
 * Holds five paired weight and velocity readings that Gson maps from keys a1 to a5 and v1 to v5.
 * Index n of each series belongs together, and the fifth pair is the one-repetition-maximum
 * reading.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.math.BigDecimal

/**
 * The fields are non-null in Kotlin, but Gson sets them by reflection, so a missing key can still
 * leave one null.
 */
data class FormulaTest(
    @SerializedName("a1") val veryLightWeight: BigDecimal,
    @SerializedName("a2") val lightWeight: BigDecimal,
    @SerializedName("a3") val mediumWeight: BigDecimal,
    @SerializedName("a4") val heavyWeight: BigDecimal,
    @SerializedName("a5") val oneRepetitionMaximumWeight: BigDecimal,
    @SerializedName("v1") val veryLightVelocity: BigDecimal,
    @SerializedName("v2") val lightVelocity: BigDecimal,
    @SerializedName("v3") val mediumVelocity: BigDecimal,
    @SerializedName("v4") val heavyVelocity: BigDecimal,
    @SerializedName("v5") val oneRepetitionMaximum1RMVelocity: BigDecimal
): Serializable
