/*
 * Contract for setting the authentication language from a Locale.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.setCurrentFirebaseAuthLanguageUseCase

import java.util.Locale

interface SetCurrentFirebaseAuthLanguageUseCase {

    fun execute(locale: Locale)
}
