/*
 * Implements the logout operations with no effects: nothing is called, nothing is suspended, and
 * googleSignOut always reports true.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.logOutUseCase

import com.google.android.gms.auth.api.signin.GoogleSignInClient

class MockLogOutUseCase : LogOutUseCase {
    override suspend fun execute(googleSignInClient: GoogleSignInClient?) = Unit
    override suspend fun googleSignOut(googleSignInClient: GoogleSignInClient?)= true
    override fun facebookLogOut() {}
    override fun firebaseLogOut() {}
}
