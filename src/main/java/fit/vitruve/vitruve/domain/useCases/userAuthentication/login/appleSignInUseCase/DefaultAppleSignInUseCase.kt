/*
 * Turns the repository's callback-based Apple sign-in into a suspending call, mapping a successful
 * DTO to UserLoginData.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.login.appleSignInUseCase

import android.app.Activity

import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import fit.vitruve.vitruve.domain.models.mappers.UserLoginDataMapper
import fit.vitruve.vitruve.domain.models.user.UserLoginData

import java.util.Locale

import kotlin.coroutines.suspendCoroutine

class DefaultAppleSignInUseCase(
    private val authenticationRepository: AuthenticationRepository
) : AppleSignInUseCase {
    private val loginDataMapper = UserLoginDataMapper

    /**
     * Activity and locale must be non-null or !! throws; resumeWith rethrows a failed Result's
     * exception to the caller, while a success is mapped through dtoToEntity first.
     */
    override suspend fun execute(activity: Activity?, locale: Locale?) =
        suspendCoroutine<UserLoginData> { continuation ->
            authenticationRepository.appleSignIn(activity!!, locale!!) { result ->
                continuation.resumeWith(result.map { loginDataMapper.dtoToEntity(it) }
                )
            }
        }
}
