package fit.vitruve.vitruve.domain.useCases.filesStorage.deleteUserProfilePictureUseCase

import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Default implementation of the DeleteUserProfilePictureUseCase interface.
 * Responsible for executing the logic to delete a user's profile picture from Firebase Storage.
 * Utilizes the FilesStorageRepository for file deletion operations.
 *
 * @property filesStorageRepository The repository for Firebase Storage file operations.
 */
class DefaultDeleteUserProfilePictureUseCase(
    private val filesStorageRepository: FilesStorageRepository
): DeleteUserProfilePictureUseCase{

    /**
     * Deletes a user's profile picture at the specified path from Firebase Storage.
     *
     * This method suspends the coroutine until the file deletion operation is completed
     * successfully or an exception occurs.
     *
     * @param imagePath The path where the profile picture is located in Firebase Storage.
     * @throws Exception Throws an exception if the file deletion fails.
     */
    override suspend fun execute(imagePath: String) {
        // The callback must resume the continuation exactly once. A second call would throw
        // IllegalStateException. No call at all leaves the caller suspended for good, because
        // suspendCoroutine does not react to cancellation.
        suspendCoroutine<Unit> { cont ->
            filesStorageRepository.deleteFile(imagePath){
                it.onSuccess {
                    cont.resume(Unit)
                }
                // Only one of onSuccess and onFailure runs for a given Result, so each callback
                // resumes once. Here the repository's exception is rethrown unwrapped, unlike the
                // get and upload use cases.
                it.onFailure {
                    cont.resumeWithException(it)
                }
            }
        }
    }
}
