/*
 * Holds the profile values an invite can bring in: the name is always set, while gender, height,
 * sport, weight, profile type and measurement system may each be null.
 */
package fit.vitruve.vitruve.domain.models.user

import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserProfileType
import fit.vitruve.vitruve.data.models.user.UserSport

import java.io.Serializable
import java.math.BigDecimal

/**
 * Serializable, so instances can go through Java object serialization.
 */
data class UserDataFromInvite(
    val name: String,
    val gender: UserGender?,
    val height: BigDecimal?,
    val sport: UserSport?,
    val weight: BigDecimal?,
    val profileType: UserProfileType?,
    val preferredSystemOfMeasurement: SystemOfMeasurement?
) : Serializable
