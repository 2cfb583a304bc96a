/*
 * Describes a new user's profile for Gson, mapping JSON keys such as surname, photo and type onto
 * differently named properties. Only name is required; every other field defaults to null, and
 * Gson leaves null fields out when it serializes unless serializeNulls is turned on.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.data.models.FirestoreTimestamp

import java.io.Serializable
import java.math.BigDecimal

data class NewVitruveUserDto(
    @SerializedName("name")
    val name: String,

    @SerializedName("surname")
    val lastName: String? = null,

    @SerializedName("gender")
    val gender: UserGender? = null,

    @SerializedName("height")
    val heightInCentimeters: BigDecimal? = null,

    @SerializedName("birthDate")
    val birthDate: FirestoreTimestamp? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName("sports")
    val sports: List<UserSport>? = null,

    @SerializedName("weights")
    val weights: List<BodyWeightDto>? = null,

    @SerializedName("role")
    val userRole: RoleName? = null,

    @SerializedName("photo")
    val profilePicturePath: String? = null,

    @SerializedName("measuresUnit")
    val preferredSystemOfMeasurement: SystemOfMeasurement? = null,

    @SerializedName("profileType")
    val profileType: UserProfileType? = null,

    @SerializedName("type")
    val registrationType: UserRegistrationType? = null

) : Serializable {
    enum class RoleName(val rawValue: String) {
        @SerializedName("ATHLETE")
        ATHLETE("ATHLETE"),

        @SerializedName("COACH")
        COACH("COACH"),

        @SerializedName("COACH_ATHLETE")
        COACH_ATHLETE("COACH_ATHLETE"),

        @SerializedName("BASIC_COACH")
        BASIC_COACH("BASIC_COACH")
    }
}
