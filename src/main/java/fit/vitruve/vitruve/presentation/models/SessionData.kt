/*
 * Carries the signed-in user's uid, email and User, and is Serializable.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.domain.models.user.User
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.io.Serializable

data class SessionData(
    val uid:String,
    val currentEmail:String,
    val user: User
):Serializable{
    /**
     * Has no backing field, so each read asks the injector, and it is left out of serialization
     * and equality.
     */
    val token: String
        get() = getInjected(FirebaseToken::class).token
}
