/*
 * Gender values: Gson maps each constant to its SerializedName string and create matches the same
 * string through rawValue, so OTHER travels as UNKNOWN.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class UserGender(val rawValue: String) : Serializable {
    @SerializedName(value = "MALE") MALE("MALE"),
    @SerializedName(value = "FEMALE") FEMALE("FEMALE"),
    @SerializedName(value = "UNKNOWN") OTHER("UNKNOWN");


    companion object {
        fun create(rawValue: String): UserGender? = values().firstOrNull { it.rawValue == rawValue }
    }


}
