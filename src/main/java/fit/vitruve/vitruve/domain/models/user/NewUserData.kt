/*
 * Holds the profile details for a new user as one immutable value; since it implements
 * java.io.Serializable, it can be written with standard Java serialization.
 */
package fit.vitruve.vitruve.domain.models.user

import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserProfileType
import fit.vitruve.vitruve.data.models.user.UserRegistrationType
import fit.vitruve.vitruve.data.models.user.UserSport

import java.io.Serializable
import java.math.BigDecimal

/**
 * Every field is non-null; height and weight are plain BigDecimal values alongside
 * preferredSystemOfMeasurement, and this class neither converts nor validates them.
 */
data class NewUserData(
    val name: String,
    val gender: UserGender,
    val height: BigDecimal,
    val email: String,
    val sport: UserSport,
    val weight: BigDecimal,
    val preferredSystemOfMeasurement: SystemOfMeasurement,
    val profileType: UserProfileType,
    val registrationType: UserRegistrationType,
) : Serializable
