/*
 * Converts exercise formulas between FormulaDto and ExerciseFormula. Reading returns a Result that
 * fails with a FieldError naming the missing required fields, while writing maps every field
 * straight across.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.exercise.FormulaDto
import fit.vitruve.vitruve.domain.models.errors.VitruveFormulaMapperError
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula

object ExerciseFormulaMapper {
	/**
	 * Only name, a, b and c are required. A missing isFavourite or createdWithTamVBTCam becomes
	 * false, a missing date stays null, and r2 and formulaTest pass through as they are.
	 */
	fun dtoToEntity(dto: FormulaDto): Result<ExerciseFormula> {
		val missingFields = mutableListOf<String>()
		// Destructuring is positional, so reordering FormulaDto's components would silently swap
		// these values.
		val (name, a, b, c, r2, formulaTest, isFavourite, date, createdWithTamVBTCam) = dto
		if (name == null) missingFields.add("name")
		if (a == null) missingFields.add("a")
		if (b == null) missingFields.add("b")
		if (c == null) missingFields.add("c")

		// The null checks repeat the list test so that name, a, b and c smart-cast to non-null in
		// the else branch. For example, a DTO missing only b and c yields FieldError(["b", "c"]).
		return if (missingFields.isNotEmpty() || name == null || a == null || b == null || c == null)
			Result.failure(VitruveFormulaMapperError.FieldError(missingFields))
		else Result.success(
			ExerciseFormula(
				name,
				a, b, c, r2, formulaTest,
				isFavourite ?: false,
				date?.toDate(),
				createdWithTamVBTCam ?: false,
			)
		)
	}

	fun entityToDto(entity: ExerciseFormula): FormulaDto =
		FormulaDto(
			entity.name,
			entity.a,
			entity.b,
			entity.c,
			entity.r2,
			entity.formulaTest,
			entity.isFavourite,
			entity.date?.let { FirestoreTimestamp(it) },
			entity.createdWithVBTCam,
		)
}
