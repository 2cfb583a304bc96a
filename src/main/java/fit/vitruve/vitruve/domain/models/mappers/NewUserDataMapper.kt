/*
 * Builds the registration request for a new user. The single chosen sport and the single weight
 * become one-element lists, and the role is always set to athlete.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
import fit.vitruve.vitruve.domain.models.BodyWeight
import fit.vitruve.vitruve.domain.models.user.NewUserData

import java.util.Date

object NewUserDataMapper {

    private val weightMapper = BodyWeightMapper

    /**
     * The weight is stamped with the time of this call through Date(), so mapping the same
     * NewUserData twice gives two different weight dates.
     */
    fun entityToDto(entity: NewUserData): NewVitruveUserDto {
        return NewVitruveUserDto(
            name = entity.name,
            gender = entity.gender,
            heightInCentimeters = entity.height,
            email = entity.email,
            sports = listOf(entity.sport),
            weights = weightMapper.entityToDto(
                BodyWeight(
                    date = Date(),
                    value = entity.weight
                )
            ).let { listOf(it) },
            userRole = NewVitruveUserDto.RoleName.ATHLETE,
            preferredSystemOfMeasurement = entity.preferredSystemOfMeasurement,
            profileType = entity.profileType,
            registrationType = entity.registrationType
        )
    }
}
