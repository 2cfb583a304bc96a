package fit.vitruve.vitruve.domain.useCases.filesStorage.uploadUserProfilePictureUseCase

import fit.vitruve.vitruve.data.models.StorageFileMetadata
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.domain.models.errors.UploadUserProfilePictureError
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Default implementation of the UploadUserProfilePictureUseCase interface.
 * Responsible for executing the logic to upload a user's profile picture to Firebase Storage.
 * Utilizes the FilesStorageRepository for file upload operations.
 *
 * @property filesStorageRepository The repository for Firebase Storage file operations.
 */
class DefaultUploadUserProfilePictureUseCase(
    private val filesStorageRepository: FilesStorageRepository
): UploadUserProfilePictureUseCase
{
    /**
     * Uploads a user's profile picture to Firebase Storage.
     * This method suspends the coroutine until the file upload is completed successfully or an error occurs.
     *
     * @param image The byte array representing the user's profile picture.
     * @param userId The user's ID used to identify the file in Firebase Storage.
     * @return StorageFileMetadata representing metadata information about the uploaded file.
     * @throws UploadUserProfilePictureError if an error occurs during the file upload process.
     */
    override suspend fun execute(image: ByteArray, userId: String): StorageFileMetadata {
        // The returned metadata is passed through unchanged from the repository's success result.
        // The continuation is resumed once per callback, as in the other use cases.
        return suspendCoroutine<StorageFileMetadata> { cont ->
            filesStorageRepository.uploadUserImage(image = image, userId = userId) {
                it.onSuccess {
                    cont.resume(it)
                }
                it.onFailure {
                    // Wrapping gives callers one exception type to catch while keeping the
                    // repository error as its cause.
                    cont.resumeWithException(UploadUserProfilePictureError("Error uploading image", it))
                }
            }
        }
    }
}
