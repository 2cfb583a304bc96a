/*
 * Exposes Google sign-in from the authentication repository. execute suspends until the
 * repository's callback delivers the result for a returned sign-in Intent, then maps it to domain
 * login data. isSignInAvailable and buildClient pass straight through to the repository. Nothing
 * in this class forces those two calls to happen before execute.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.login.googleSignInUseCase

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import fit.vitruve.vitruve.domain.models.mappers.UserLoginDataMapper
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import kotlin.coroutines.suspendCoroutine

class DefaultGoogleSignInUseCase(
    private val authenticationRepository: AuthenticationRepository
) : GoogleSignInUseCase {

    private val loginDataMapper = UserLoginDataMapper

    override suspend fun execute(intentData: Intent, context: Context): UserLoginData {
        // This is the same bridge as email login: a failed Result is rethrown from execute. The
        // callback must fire exactly once, or the caller either crashes on a double resume or
        // stays suspended.
        return suspendCoroutine { continuation ->
            authenticationRepository.googleSignIn(intentData, context) { result ->
                continuation.resumeWith(result.map { loginDataMapper.dtoToEntity(it) })
            }
        }
    }

    override fun isSignInAvailable(context: Context): Boolean =
        authenticationRepository.isGoogleSignInAvailable(context)

    override fun buildClient(serverClientId: String, context: Context): GoogleSignInClient =
        authenticationRepository.buildGoogleSignInClient(serverClientId, context)
}
