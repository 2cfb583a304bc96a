package fit.vitruve.vitruve.domain.useCases.filesStorage.deleteUserProfilePictureUseCase

/**
 * Interface defining the contract for a use case responsible for deleting a user's profile picture.
 *
 * Implementations of this interface handle the logic for deleting a user's profile picture from a specified location.
 */
interface DeleteUserProfilePictureUseCase {
    /**
     * This declares the exception for Java callers, who otherwise see no checked exception on a
     * Kotlin function. Any failure type from the repository can reach the caller.
     */
    @Throws(Throwable::class)
    suspend fun execute(imagePath: String)
}
