/*
 * Bridges the repository's Facebook login into coroutines: execute suspends until the repository
 * reports a Result, mapping success to UserLoginData, while the logged-in check and login-button
 * setup are forwarded unchanged.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.login.facebookLoginUseCase

import com.facebook.AccessToken
import com.facebook.login.widget.LoginButton

import fit.vitruve.vitruve.data.models.authentication.FacebookLoginState
import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import fit.vitruve.vitruve.domain.models.mappers.UserLoginDataMapper
import fit.vitruve.vitruve.domain.models.user.UserLoginData

import kotlin.coroutines.suspendCoroutine

class DefaultFacebookLoginUseCase(
    private val authenticationRepository: AuthenticationRepository
) : FacebookLoginUseCase {
    private val loginDataMapper = UserLoginDataMapper

    /**
     * A null token throws NullPointerException; a failed Result is rethrown from execute, and the
     * mapper runs only on success.
     */
    override suspend fun execute(accessToken: AccessToken?) =
        suspendCoroutine<UserLoginData> { continuation ->
            authenticationRepository.facebookLogin(accessToken!!) { result ->
                continuation.resumeWith(result.map { loginDataMapper.dtoToEntity(it) })
            }
        }

    override fun isLoggedIn() = authenticationRepository.facebookIsLoggedIn()

    /**
     * Returns whatever CallbackManager the repository builds for this button and these
     * permissions.
     */
    override fun buildLoginClient(
        loginButton: LoginButton,
        permissions: Array<String>,
        loginCallback: (FacebookLoginState) -> Unit
    ) = authenticationRepository.buildLoginClient(loginButton, permissions, loginCallback)
}
