/*
 * Validates a user DTO and converts it into a domain User, or into a Result failure that says why
 * the profile can't be used. Registration, deletion and role are checked first, then missing
 * fields and empty collections are gathered into two name lists. These decide between a FieldError
 * and NeedToCompleteRegistration; a separate extension builds UserDataFromInvite with fallbacks
 * instead of failures.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserRole
import fit.vitruve.vitruve.domain.models.errors.VitruveUserMapperError
import fit.vitruve.vitruve.domain.models.user.User
import fit.vitruve.vitruve.domain.models.user.UserDataFromInvite
import java.math.BigDecimal

object VitruveUserMapper {

    private val weightMapper = BodyWeightMapper

    fun dtoToVitruveUserEntity(
        dto: UserDto
    ): Result<User> {
        // Despite its name, fieldsPresent collects the names of missing fields, while
        // nonEmptyCollections collects collections that are present but empty.
        val fieldsPresent = mutableListOf<String>()
        val nonEmptyCollections = mutableListOf<String>()

        // A null registered counts as not registered, while only an explicit deleted = true
        // rejects the user.
        if (dto.registered != true) return Result.failure(VitruveUserMapperError.UserNotRegistered())
        if (dto.deleted == true) return Result.failure(VitruveUserMapperError.UserDeleted())
        // A null role is only recorded as missing, but any role other than ATHLETE or
        // COACH_ATHLETE fails at once.
        if (dto.userRole == null) {
            fieldsPresent.add("userRole")
        } else if (dto.userRole.name != UserRole.RoleName.ATHLETE && dto.userRole.name != UserRole.RoleName.COACH_ATHLETE) {
            return Result.failure(VitruveUserMapperError.UserIsNotAnAthlete())
        }
        if (dto.name == null) fieldsPresent.add("name")
        if (dto.heightInCentimeters == null) fieldsPresent.add("height")
        if (dto.email == null) fieldsPresent.add("email")
        if (dto.sports == null) fieldsPresent.add("sports")
        else if (dto.sports.isEmpty()) nonEmptyCollections.add("sports")
        if (dto.weights == null) fieldsPresent.add("weights")
        else if (dto.weights.isEmpty()) nonEmptyCollections.add("weights")
        if (dto.profileType == null) fieldsPresent.add("profileType")
        if (dto.registrationType == null) fieldsPresent.add("registrationType")

        // The repeated null checks let the compiler smart-cast these fields to non-null for User;
        // gender isn't required here, so a null gender still succeeds and becomes OTHER.
        return if (fieldsPresent.isEmpty() && nonEmptyCollections.isEmpty() &&
            dto.name != null &&
            dto.heightInCentimeters != null &&
            dto.email != null &&
            dto.sports != null &&
            dto.weights != null && dto.profileType != null && dto.registrationType != null
        ) {
            Result.success(
                User(
                    id = dto.id,
                    name = dto.name,
                    lastName = dto.lastName,
                    gender = dto.gender ?: UserGender.OTHER,
                    height = dto.heightInCentimeters,
                    email = dto.email,
                    sports = dto.sports,
                    weights = dto.weights.map { weightMapper.dtoToEntity(it) },
                    profilePicturePath = dto.profilePicturePath,
                    preferredSystemOfMeasurement = dto.preferredSystemOfMeasurement
                        ?: SystemOfMeasurement.METRIC,
                    mainVelocityMetric = dto.mainVelocityMetric ?: MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY,
                    profileType = dto.profileType,
                    registrationType = dto.registrationType,
                    linkedOrganizations = dto.linkedOrganizations ?: emptyList()
                )
            )
        } else if (!(dto.gender == null || dto.heightInCentimeters == null || dto.weights == null || dto.profileType == null || dto.sports == null)) {
            // Reached only when gender, height, weights, profileType and sports are all non-null,
            // e.g. an empty sports list gives emptyArrayFieldNames ["sports"]; if any of those
            // five is null, NeedToCompleteRegistration is returned instead.
            Result.failure(
                VitruveUserMapperError.FieldError(
                    missingValueFieldNames = fieldsPresent.toList(),
                    emptyArrayFieldNames = nonEmptyCollections.toList()
                )
            )
        } else {
            Result.failure(AuthenticationError.NeedToCompleteRegistration)
        }
    }


    /**
     * Declared inside the object, so callers need VitruveUserMapper in scope; a missing name or
     * height becomes an empty string or zero, and only the last sport and the last weight's
     * kilograms are kept.
     */
    fun UserDto.toUserData() : UserDataFromInvite{
        return UserDataFromInvite(
            name = this.name ?: "",
            gender = this.gender,
            height = this.heightInCentimeters ?: BigDecimal.ZERO,
            sport = this.sports?.lastOrNull(),
            weight = this.weights?.lastOrNull()?.valueInKilograms,
            profileType = this.profileType,
            preferredSystemOfMeasurement = this.preferredSystemOfMeasurement
        )
    }

}
