/*
 * Wraps the Facebook login SDK. It wires a LoginButton to the caller's callbacks, reports whether
 * a usable access token exists, turns a token into a Firebase credential and logs out through the
 * injected LoginManager. buildLoginClient must run before the button is used. The returned
 * CallbackManager has to receive the activity result, or none of the callbacks fire.
 */
package fit.vitruve.vitruve.data.dataSources.facebookAuthenticationDataSource

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider

class DefaultFacebookAuthenticationDataSource(
    private val loginManager: LoginManager
): FacebookAuthenticationDataSource {

    override fun authenticationCredentials(accessToken: AccessToken): AuthCredential =
        FacebookAuthProvider.getCredential(accessToken.token)

    override fun logOut() { loginManager.logOut() }

    override fun isLoggedIn(): Boolean =
        AccessToken.getCurrentAccessToken().let {
            // A token that exists but has expired counts as logged out.
            it != null && !it.isExpired
        }

    override fun buildLoginClient(
        loginButton: LoginButton,
        permissions: Array<String>,
        onLoginSuccess: ((LoginResult) -> Unit)?,
        onLoginCancel: (() -> Unit)?,
        onLoginError: ((FacebookException) -> Unit)?
    ): CallbackManager {
        val callbackManager = CallbackManager.Factory.create()
        // WEB_ONLY makes the login go through a web dialog instead of the installed Facebook app.
        loginButton.loginBehavior = LoginBehavior.WEB_ONLY
        loginButton.setPermissions(*permissions)
        // Each SDK outcome is forwarded to its matching lambda. A null lambda silently drops that
        // outcome.
        loginButton.registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                onLoginSuccess?.invoke(result)
            }

            override fun onCancel() {
                onLoginCancel?.invoke()
            }

            override fun onError(error: FacebookException) {
                onLoginError?.invoke(error)
            }
        })
        return callbackManager
    }
}
