/*
 * Wraps the repository's callback-style logout calls in coroutines, suspending each until its
 * callback resumes it, while the Firebase and Facebook logouts pass straight through without
 * suspending.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.logOutUseCase

import com.google.android.gms.auth.api.signin.GoogleSignInClient

import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DefaultLogOutUseCase(
    private val authenticationRepository: AuthenticationRepository
) : LogOutUseCase {
    /**
     * A null client throws NullPointerException before any logout starts; the coroutine stays
     * suspended until the repository calls back.
     */
    override suspend fun execute(googleSignInClient: GoogleSignInClient?) = suspendCoroutine<Unit> {
        authenticationRepository.logOut(googleSignInClient!!) { it.resume(Unit) }
    }

    override fun firebaseLogOut() = authenticationRepository.firebaseLogOut()

    override suspend fun googleSignOut(googleSignInClient: GoogleSignInClient?) = suspendCoroutine<Boolean> {
        authenticationRepository.googleSignOut(googleSignInClient!!) { result -> it.resume(result) }
    }

    override fun facebookLogOut() = authenticationRepository.facebookLogout()
}
