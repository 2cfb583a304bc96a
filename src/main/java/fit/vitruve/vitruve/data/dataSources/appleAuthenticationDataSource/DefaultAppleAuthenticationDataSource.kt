/*
 * Builds a Firebase OAuthProvider for the "apple.com" provider id. It requests the email and name
 * scopes and passes the locale's language to the sign-in page.
 */
package fit.vitruve.vitruve.data.dataSources.appleAuthenticationDataSource

import com.google.firebase.auth.OAuthProvider

import java.util.Locale

class DefaultAppleAuthenticationDataSource: AppleAuthenticationDataSource {

    override fun authenticationProvider(locale: Locale): OAuthProvider {
        return OAuthProvider.newBuilder("apple.com").apply {
            setScopes(listOf("email", "name"))
            // Only the language code is sent, so Locale("es", "MX") yields "es" and the region is
            // dropped.
            addCustomParameter("locale", locale.language)
        }.build()
    }
}
