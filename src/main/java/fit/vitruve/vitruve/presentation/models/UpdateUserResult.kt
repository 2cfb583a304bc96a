/*
 * Closed set of outcomes for a user update, so a when over it can be exhaustive without an else
 * branch.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.domain.models.user.User

sealed class UpdateUserResult {
    /**
     * Success may still carry a null user.
     */
    class Success(val updatedUser: User?): UpdateUserResult()
    /**
     * Each failure case carries only an Int, not text.
     */
    class UpdateUserError(val errorMessage: Int): UpdateUserResult()
    class UnknownNetworkError(val errorMessage: Int) : UpdateUserResult()
    class ConnectionError(val errorMessage: Int) : UpdateUserResult()
    class InvalidResponse(val errorMessage: Int) : UpdateUserResult()
    class InvalidUserData(val errorMessage: Int) : UpdateUserResult()
    class AuthenticationError(val errorMessage: Int) : UpdateUserResult()
    class OtherError(val errorMessage: Int) : UpdateUserResult()
}
