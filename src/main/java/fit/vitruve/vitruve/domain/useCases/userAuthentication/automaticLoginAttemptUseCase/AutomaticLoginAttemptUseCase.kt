/*
 * Declares the contract for restoring a session from an existing login for a given device id,
 * declared to throw AutomaticLoginAttemptError.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase

import fit.vitruve.vitruve.domain.models.errors.AutomaticLoginAttemptError

interface AutomaticLoginAttemptUseCase {
    @Throws(AutomaticLoginAttemptError::class)
    suspend fun execute(deviceId: String): SessionDataInfo
}
