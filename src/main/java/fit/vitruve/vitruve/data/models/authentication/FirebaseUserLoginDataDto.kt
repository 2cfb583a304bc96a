/*
 * Pairs a token string with the Firebase user it belongs to.
 */
package fit.vitruve.vitruve.data.models.authentication

import com.google.firebase.auth.FirebaseUser

data class FirebaseUserLoginDataDto(
    val token: String,
    val user: FirebaseUser,
)
