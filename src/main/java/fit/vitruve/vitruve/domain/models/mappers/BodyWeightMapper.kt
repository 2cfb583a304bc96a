/*
 * Converts body weight records between the stored BodyWeightDto and the domain BodyWeight. The
 * date is read with toDate and written as a FirestoreTimestamp, while the kilogram value passes
 * through unchanged.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.user.BodyWeightDto
import fit.vitruve.vitruve.domain.models.BodyWeight

object BodyWeightMapper {
	fun dtoToEntity(dto: BodyWeightDto): BodyWeight {
		val date = dto.date.toDate()
		return BodyWeight(date, dto.valueInKilograms)
	}

	fun entityToDto(entity: BodyWeight): BodyWeightDto {
		val date = FirestoreTimestamp(entity.date)
		return BodyWeightDto(date = date, valueInKilograms = entity.value)
	}
}
