/*
 * Declares the Facebook login operations: a suspending login from an access token that returns
 * UserLoginData, a logged-in check, and setup of a login button that yields a CallbackManager.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.login.facebookLoginUseCase

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton

import fit.vitruve.vitruve.data.models.authentication.FacebookLoginState
import fit.vitruve.vitruve.data.models.errors.FacebookLoginError
import fit.vitruve.vitruve.domain.models.user.UserLoginData

import kotlin.Throws

interface FacebookLoginUseCase {
    @Throws(FacebookLoginError::class)
    suspend fun execute(accessToken: AccessToken?): UserLoginData

    fun isLoggedIn(): Boolean

    fun buildLoginClient(
        loginButton: LoginButton,
        permissions: Array<String>,
        loginCallback: (FacebookLoginState) -> Unit
    ): CallbackManager
}
