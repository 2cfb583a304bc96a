/*
 * Declares how to obtain a Firebase OAuthProvider that is configured for a given locale.
 */
package fit.vitruve.vitruve.data.dataSources.appleAuthenticationDataSource

import com.google.firebase.auth.OAuthProvider

import java.util.Locale

interface AppleAuthenticationDataSource {

    fun authenticationProvider(locale: Locale): OAuthProvider
}
