/*
 * Bundles a restored session's uid, email, token, resolved User and an optional registration type;
 * the automatic-login path always leaves registrationType null.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase

import fit.vitruve.vitruve.data.models.user.UserRegistrationType
import fit.vitruve.vitruve.domain.models.user.User
import java.io.Serializable

data class SessionDataInfo(
    val uid: String,
    val currentEmail: String,
    val user: User,
    val token: String,
    val registrationType: UserRegistrationType?
): Serializable
