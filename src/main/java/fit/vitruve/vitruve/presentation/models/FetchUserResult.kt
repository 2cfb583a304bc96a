/*
 * Closed set of outcomes from fetching a user, so a when over it can be exhaustive. Only Success
 * carries session data. Each other variant carries an errorMessage Int, and some also carry
 * credentials or login data along with the registration type.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.data.models.user.UserRegistrationType
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase.SessionDataInfo

sealed class FetchUserResult {
    class Success(val sessionDataInfo: SessionDataInfo) : FetchUserResult()
    class EmailNotVerified(
        val errorMessage: Int,
        val email: String?,
        val password: String?,
        val registrationType: UserRegistrationType
    ) : FetchUserResult()
    /**
     * These variants are plain classes rather than data classes, so two instances are never equal
     * by content.
     */
    class UnknownNetworkError(val errorMessage: Int) : FetchUserResult()
    class ConnectionError(val errorMessage: Int) : FetchUserResult()
    class InvalidUserData(val errorMessage: Int) : FetchUserResult()
    class UserIsNotAnAthlete(val errorMessage: Int) : FetchUserResult()
    /**
     * UserNotRegistered and NeedToCompleteRegistration hold identical fields, and only the
     * subclass tells them apart.
     */
    class UserNotRegistered(
        val errorMessage: Int,
        val userLoginData: UserLoginData,
        val registrationType: UserRegistrationType
    ) : FetchUserResult()

    class AuthenticationError(val errorMessage: Int) : FetchUserResult()
    class NeedToCompleteRegistration(
        val errorMessage: Int,
        val userLoginData: UserLoginData,
        val registrationType: UserRegistrationType
    ) : FetchUserResult()

    class OtherError(val errorMessage: Int) : FetchUserResult()
}
