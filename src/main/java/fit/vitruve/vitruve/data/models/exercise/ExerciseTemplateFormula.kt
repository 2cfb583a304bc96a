/*
 * Gson reads this formula as three required Doubles a, b and c, plus nullable r2 and test fields.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ExerciseTemplateFormula(
    @SerializedName("a")
    val a: Double,
    @SerializedName("b")
    val b: Double,
    @SerializedName("c")
    val c: Double,
    @SerializedName("r2")
    val r2: Double?,
    @SerializedName("test")
    val test: FormulaTest?
) : Serializable
