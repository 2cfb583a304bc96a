/*
 * Registration methods as Gson reads and writes them; the wire strings are lowercase and
 * case-sensitive, and this enum has no create lookup, so rawValue is only read directly.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class UserRegistrationType(val rawValue: String) : Serializable {
    @SerializedName("password") PASSWORD("password"),
    @SerializedName("apple.com") APPLE("apple.com"),
    @SerializedName("google.com") GOOGLE("google.com"),
    @SerializedName("facebook.com") FACEBOOK("facebook.com"),
    @SerializedName("teamsInvitation") TEAMS_INVITATION("teamsInvitation");
}
