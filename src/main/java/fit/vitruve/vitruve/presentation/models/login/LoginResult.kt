package fit.vitruve.vitruve.presentation.models.login

import androidx.annotation.StringRes

/**
 * Outcome of a login attempt; each failure carries the string resource of the message to show.
 */
sealed class LoginResult {
    /**
     * Success carries view data instead of a message resource.
     */
    class Success(val viewData: LoggedUserView) : LoginResult()
    /**
     * Carries the entered password alongside the email, unlike the Facebook variant below, which
     * holds only the email.
     */
    class EmailNotVerified(@StringRes val errorMessage: Int, val email: String, val password: String) : LoginResult()
    class EmailNotVerifiedFromFacebookLogin(@StringRes val errorMessage: Int, val email: String) : LoginResult()
    class AuthenticationError(@StringRes val errorMessage: Int) : LoginResult()
    class NoNetworkAvailable(@StringRes val errorMessage: Int) : LoginResult()
    class OtherError(@StringRes val errorMessage: Int) : LoginResult()
}
