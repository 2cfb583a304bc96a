/*
 * Named formula with BigDecimal coefficients a, b, c, an optional r2, test and date, plus
 * favourite and VBTCam-creation flags.
 */
package fit.vitruve.vitruve.domain.models.exercise

import fit.vitruve.vitruve.data.models.exercise.FormulaTest

import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

data class ExerciseFormula (
    val name: String,
    val a : BigDecimal,
    val b : BigDecimal,
    val c : BigDecimal,
    val r2: BigDecimal?,
    val formulaTest: FormulaTest?,
    val isFavourite: Boolean,
    val date: Date?,
    val createdWithVBTCam: Boolean
) : Serializable
