/*
 * Holds one role of a user: Gson fills name from the role string through RoleName's SerializedName
 * values and deleted from a JSON boolean. RoleName defines no lookup by rawValue, so strings
 * become constants only through Gson here.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserRole(
    @SerializedName("name") val name: RoleName,
    @SerializedName("deleted") val deleted: Boolean
) : Serializable {

    enum class RoleName(val rawValue: String) {
        @SerializedName(value = "ATHLETE") ATHLETE("ATHLETE"),
        @SerializedName(value = "COACH") COACH("COACH"),
        @SerializedName(value = "COACH_ATHLETE") COACH_ATHLETE("COACH_ATHLETE"),
        @SerializedName(value = "BASIC_COACH") BASIC_COACH("BASIC_COACH"),
        @SerializedName(value = "SUPER_ADMIN") SUPER_ADMIN("SUPER_ADMIN"),
        @SerializedName(value = "OWNER") OWNER("OWNER"),
        @SerializedName(value = "TRAINER") TRAINER("TRAINER")
    }
}
