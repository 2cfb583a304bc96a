/*
 * Holds login results: token, uid and email are always set, while name and email-verified flag are
 * nullable.
 */
package fit.vitruve.vitruve.domain.models.user

import java.io.Serializable

data class UserLoginData (
    val token: String,
    val uid: String,
    val email: String,
    val name: String?,
    val emailVerified: Boolean?
) : Serializable
