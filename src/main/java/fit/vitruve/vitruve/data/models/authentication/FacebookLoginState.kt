/*
 * Models the three outcomes of a Facebook login as a sealed hierarchy, so `when` over it can be
 * exhaustive.
 */
package fit.vitruve.vitruve.data.models.authentication

import com.facebook.FacebookException
import com.facebook.login.LoginResult

sealed class FacebookLoginState {

    class Success(val loginResult: LoginResult): FacebookLoginState()
    object Cancelled: FacebookLoginState()
    class Error(val error: FacebookException): FacebookLoginState()
}
