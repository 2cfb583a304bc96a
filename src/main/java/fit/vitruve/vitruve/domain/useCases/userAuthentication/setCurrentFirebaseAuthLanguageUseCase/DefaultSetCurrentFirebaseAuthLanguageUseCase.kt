/*
 * Passes a Locale straight to the repository's setCurrentFirebaseAuthLanguage, with no conversion
 * or checks in between.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.setCurrentFirebaseAuthLanguageUseCase

import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import java.util.Locale

class DefaultSetCurrentFirebaseAuthLanguageUseCase(
    private val authenticationRepository: AuthenticationRepository
) : SetCurrentFirebaseAuthLanguageUseCase {

    /**
     * Runs synchronously and returns Unit, so any exception the repository throws reaches the
     * caller unchanged.
     */
    override fun execute(locale: Locale) {
        authenticationRepository.setCurrentFirebaseAuthLanguage(
            locale = locale
        )
    }
}
