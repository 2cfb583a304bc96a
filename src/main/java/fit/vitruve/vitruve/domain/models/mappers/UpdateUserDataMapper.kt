/*
 * Builds the user update DTO from edited user data, taking the uid from the caller rather than
 * from the entity and sending the picture path under the name imagePath.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.user.UpdateVitruveUserDto
import fit.vitruve.vitruve.domain.models.user.UpdateVitruveUserData

object UpdateUserDataMapper {
    fun entityToDto(entity: UpdateVitruveUserData, uid: String): UpdateVitruveUserDto {
        return UpdateVitruveUserDto(
            uid = uid,
            name = entity.name,
            lastName = entity.lastName,
            imagePath = entity.profilePicturePath,
            height = entity.height,
            sports = entity.sports,
            preferredSystemOfMeasurement = entity.preferredSystemOfMeasurement,
            gender = entity.gender,
            weights = entity.weights.map { weights -> weights.map { BodyWeightMapper.entityToDto(it) } },
            profileType = entity.profileType,
            mainVelocityMetric = entity.mainVelocityMetric
        )
    }
}
