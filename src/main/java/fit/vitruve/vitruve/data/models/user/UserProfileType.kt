/*
 * Profile kinds whose wire string equals the constant name; create returns the constant whose
 * rawValue matches exactly, or null for any other input such as lowercase text.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class UserProfileType(val rawValue: String) : Serializable {
    @SerializedName(value = "ATHLETE") ATHLETE("ATHLETE"),
    @SerializedName(value = "TRAINER") TRAINER("TRAINER"),
    @SerializedName(value = "PHYSIO") PHYSIO("PHYSIO");

    companion object {
        fun create(rawValue: String): UserProfileType? = values().firstOrNull { it.rawValue == rawValue }
    }
}
