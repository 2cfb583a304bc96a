/*
 * Defines the Google sign-in contract, which pairs a suspend result step with synchronous
 * availability checks and client creation.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.login.googleSignInUseCase

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import fit.vitruve.vitruve.data.models.errors.GoogleSignInError
import fit.vitruve.vitruve.domain.models.user.UserLoginData

interface GoogleSignInUseCase {
    /**
     * GoogleSignInError surfaces in Kotlin as an ordinary unchecked exception from execute.
     */
    @Throws(GoogleSignInError::class)
    suspend fun execute(intentData: Intent, context: Context): UserLoginData
    fun isSignInAvailable(context: Context): Boolean
    fun buildClient(serverClientId: String, context: Context): GoogleSignInClient
}
