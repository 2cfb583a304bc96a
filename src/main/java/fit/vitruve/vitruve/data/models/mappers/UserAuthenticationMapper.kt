/*
 * Maps a FirebaseUser to UserAuthenticationDto, copying uid, email, display name and
 * email-verified flag. It also turns the metadata timestamps into dates.
 */
package fit.vitruve.vitruve.data.models.mappers

import com.google.firebase.auth.FirebaseUser

import fit.vitruve.vitruve.data.models.authentication.UserAuthenticationDto

import java.util.Date

object UserAuthenticationMapper {
    fun firebaseUserToUserAuthDto(firebaseUser: FirebaseUser): UserAuthenticationDto {
        return UserAuthenticationDto(
            uid = firebaseUser.uid,
            email = firebaseUser.email,
            name = firebaseUser.displayName,
            accountCreationDate = firebaseUser.metadata?.creationTimestamp?.let {
                Date(it)
            },
            lastSignInDate = firebaseUser.metadata?.lastSignInTimestamp?.let {
                Date(it)
            },
            emailVerified = firebaseUser.isEmailVerified
        )
    }
}
