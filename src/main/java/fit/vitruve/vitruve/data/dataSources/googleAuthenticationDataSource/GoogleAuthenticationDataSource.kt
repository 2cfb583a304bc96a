/*
 * Contract for the Google sign-in steps: building options and a client, signing out with a success
 * callback, checking Play services, reading the ID token from a sign-in result, and making a
 * Firebase credential from it.
 */
package fit.vitruve.vitruve.data.dataSources.googleAuthenticationDataSource

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.AuthCredential

interface GoogleAuthenticationDataSource {

    fun signInOptions(serverClientId: String): GoogleSignInOptions

    fun googleSignInClient(serverClientId: String, context: Context): GoogleSignInClient

    fun signOut(
        googleSignInClient: GoogleSignInClient,
        callback: (Boolean) -> Unit
    )

    fun isGoogleSignInAvailable(context: Context): Boolean

    fun idToken(intentData: Intent) : String?

    fun authenticationCredential(idToken: String) : AuthCredential

}
