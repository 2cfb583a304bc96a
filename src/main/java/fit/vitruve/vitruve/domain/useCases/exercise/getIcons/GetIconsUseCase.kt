/*
 * Declares paged icon loading: `getNextIconsPage` returns the next page, or restarts from the
 * first when `reload` is true. The other members reset paging, cancel the request or read cached
 * icons.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getIcons

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.models.ExerciseIcon
import fit.vitruve.vitruve.presentation.models.ExerciseIconInfo

interface GetIconsUseCase {

    @Throws(NetworkServiceError::class, AuthenticationError::class)
    suspend fun getNextIconsPage(token: String, reload: Boolean): List<ExerciseIconInfo>

    fun reload()
    fun cancelTask()
    fun cachedIcons(): List<ExerciseIcon>?
}
