/*
 * Holds one formula record read from JSON by Gson: a name, three coefficients a, b and c, an r2
 * value, the FormulaTest readings, a favourite flag, a FirestoreTimestamp date and a
 * createdWithVBTCam flag.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.data.models.FirestoreTimestamp

import java.io.Serializable
import java.math.BigDecimal

/**
 * Every field is nullable, so a JSON key that is absent is left as null rather than failing the
 * parse.
 */
data class FormulaDto(
    @SerializedName("name") val name: String?,
    @SerializedName("a") val a: BigDecimal?,
    @SerializedName("b") val b: BigDecimal?,
    @SerializedName("c") val c: BigDecimal?,
    @SerializedName("r2") val r2: BigDecimal?,
    @SerializedName("test") val formulaTest: FormulaTest?,
    @SerializedName("isFavourite") val isFavourite: Boolean?,
    @SerializedName("date") val date: FirestoreTimestamp?,
    @SerializedName("createdWithVBTCam") val createdWithVBTCam: Boolean?
): Serializable
