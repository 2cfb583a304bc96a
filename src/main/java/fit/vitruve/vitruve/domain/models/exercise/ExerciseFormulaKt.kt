/*
 * Maps a domain formula to its data-layer template form, dropping name, favourite, date and VBTCam
 * flag.
 */
package fit.vitruve.vitruve.domain.models.exercise

import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateFormula

fun ExerciseFormula.toDTO(): ExerciseTemplateFormula {
    return ExerciseTemplateFormula(
        a = a.toDouble(),
        b = b.toDouble(),
        c = c.toDouble(),
        r2 = r2?.toDouble(),
        test = formulaTest
    )
}
