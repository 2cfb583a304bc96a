/*
 * Wraps Google Sign-In and Firebase Auth helpers behind GoogleAuthenticationDataSource. A client
 * built from the server client ID asks for an ID token and the email. After the sign-in flow
 * returns, idToken pulls the token out of the result intent, and authenticationCredential turns
 * that token into a Firebase credential. The class holds no state, so each call builds fresh
 * options or a fresh client.
 */
package fit.vitruve.vitruve.data.dataSources.googleAuthenticationDataSource

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.GoogleAuthProvider

class DefaultGoogleAuthenticationDataSource : GoogleAuthenticationDataSource {

    override fun signInOptions(serverClientId: String): GoogleSignInOptions =
        GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(serverClientId)
            .requestEmail()
            .build()

    override fun googleSignInClient(
        serverClientId: String,
        context: Context
    ): GoogleSignInClient =
        GoogleSignIn.getClient(
            context,
            signInOptions(serverClientId)
        )

    override fun signOut(
        googleSignInClient: GoogleSignInClient,
        callback: (Boolean) -> Unit
    ) {
        googleSignInClient
            .signOut()
            .addOnCompleteListener { callback(it.isSuccessful) }
    }

    /**
     * Any status other than SUCCESS, such as an update being required, gives false.
     */
    override fun isGoogleSignInAvailable(context: Context) =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * getResult throws ApiException when the intent carries a failed or cancelled sign-in, so
     * callers must catch it; an account without an ID token gives null.
     */
    override fun idToken(intentData: Intent): String? {
        val task = GoogleSignIn.getSignedInAccountFromIntent(intentData)
        return task.getResult(ApiException::class.java)?.idToken
    }

    /**
     * Passes null as the access token, so the credential rests on the ID token alone.
     */
    override fun authenticationCredential(idToken: String): AuthCredential =
        GoogleAuthProvider.getCredential(idToken, null)

}
