/*
 * Declares the Facebook sign-in operations used by the data layer: building a login client bound
 * to a button, checking login state, logging out, and turning an access token into a Firebase
 * credential. The outcome lambdas of buildLoginClient are nullable, so a caller may ignore any of
 * them.
 */
package fit.vitruve.vitruve.data.dataSources.facebookAuthenticationDataSource

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.firebase.auth.AuthCredential

interface FacebookAuthenticationDataSource {

    fun authenticationCredentials(accessToken: AccessToken): AuthCredential

    fun logOut()

    fun isLoggedIn(): Boolean

    fun buildLoginClient(
        loginButton: LoginButton,
        permissions: Array<String>,
        onLoginSuccess: ((LoginResult) -> Unit)?,
        onLoginCancel: (() -> Unit)?,
        onLoginError: ((FacebookException) -> Unit)?
    ): CallbackManager
}
