/*
 * Holds a user record read or written through Gson, with each property mapped to its JSON key by
 * SerializedName. Several keys differ from the property names, such as surname, photo,
 * measuresUnit, type and role. Only id is required, and identity rests on it alone, since equals
 * and hashCode compare nothing else.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName
import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import java.io.Serializable
import java.math.BigDecimal

data class UserDto(
    @SerializedName("_id") val id: String,
    @SerializedName("uid") val uid: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("surname") val lastName: String? = null,
    @SerializedName("gender") val gender: UserGender? = null,
    @SerializedName("height") val heightInCentimeters: BigDecimal? = null,
    @SerializedName("birthDate") val birthDate: FirestoreTimestamp? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("sports") val sports: List<UserSport>? = null,
    @SerializedName("mainVelocityMetric") val mainVelocityMetric: MainVelocityMetric? = null,
    @SerializedName("weights") val weights: List<BodyWeightDto>? = null,
    @SerializedName("role") val userRole: UserRole? = null,
    @SerializedName("registered") val registered: Boolean? = null,
    @SerializedName("deleted") val deleted: Boolean? = null,
    @SerializedName("photo") val profilePicturePath: String? = null,
    @SerializedName("measuresUnit") val preferredSystemOfMeasurement: SystemOfMeasurement? = null,
    @SerializedName("profileType") val profileType: UserProfileType? = null,
    @SerializedName("type") val registrationType: UserRegistrationType? = null,
    @SerializedName("organizations") val linkedOrganizations: List<LinkedOrganization>? = null
) : Serializable {
    /**
     * Two instances with the same id are equal even when every other field differs, so sets and
     * maps keep one entry per id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (javaClass != other?.javaClass) {
            return false
        }

        other as UserDto

        return id == other.id
    }

    /**
     * Hashes only id, so that objects equal under the rule above always share a hash code.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
