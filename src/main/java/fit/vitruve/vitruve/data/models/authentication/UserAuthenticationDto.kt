/*
 * Holds a user's uid and email-verified flag; email, name and both sign-in dates may be null.
 */
package fit.vitruve.vitruve.data.models.authentication

import java.util.Date

data class UserAuthenticationDto(
    val uid: String,
    val email: String?,
    val name: String?,
    val accountCreationDate: Date?,
    val lastSignInDate: Date?,
    val emailVerified: Boolean,
)
