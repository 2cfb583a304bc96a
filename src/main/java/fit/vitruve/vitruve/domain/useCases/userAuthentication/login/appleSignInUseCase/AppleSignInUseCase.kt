/*
 * Declares Apple sign-in as a suspending call that takes an activity and locale and yields the
 * user's login data.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.login.appleSignInUseCase

import android.app.Activity

import fit.vitruve.vitruve.data.models.errors.AppleSignInError
import fit.vitruve.vitruve.domain.models.user.UserLoginData

import java.util.Locale

import kotlin.Throws

interface AppleSignInUseCase {
    @Throws(AppleSignInError::class)
    suspend fun execute(activity: Activity?, locale: Locale?): UserLoginData
}
