/*
 * Declares the logout operations, two of them suspending and taking a nullable Google sign-in
 * client, two plain.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.logOutUseCase

import com.google.android.gms.auth.api.signin.GoogleSignInClient

interface LogOutUseCase {
    suspend fun execute(googleSignInClient: GoogleSignInClient?)
    fun firebaseLogOut()
    suspend fun googleSignOut(googleSignInClient: GoogleSignInClient?) : Boolean
    fun facebookLogOut()
}
