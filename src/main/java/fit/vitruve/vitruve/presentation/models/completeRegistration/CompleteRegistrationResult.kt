/*
 * Lists the possible outcomes of completing registration. Success carries session data, and each
 * failure kind carries an integer error message.
 */
package fit.vitruve.vitruve.presentation.models.completeRegistration

import fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase.SessionDataInfo

sealed class CompleteRegistrationResult {

    /**
     * Success is the only case without an error message; it carries the session data instead.
     */
    class Success(val sessionDataInfo: SessionDataInfo) : CompleteRegistrationResult()

    /**
     * The error cases hold the same field and differ only by type, so callers must branch on the
     * subclass to tell them apart.
     */
    class CreateUserError(val errorMessage: Int) : CompleteRegistrationResult()

    class UnknownNetworkError(val errorMessage: Int) : CompleteRegistrationResult()

    class ConnectionError(val errorMessage: Int) : CompleteRegistrationResult()

    class InvalidResponse(val errorMessage: Int) : CompleteRegistrationResult()

    class InvalidUserData(val errorMessage: Int) : CompleteRegistrationResult()

    class AuthenticationError(val errorMessage: Int) : CompleteRegistrationResult()

    class OtherError(val errorMessage: Int) : CompleteRegistrationResult()
}
