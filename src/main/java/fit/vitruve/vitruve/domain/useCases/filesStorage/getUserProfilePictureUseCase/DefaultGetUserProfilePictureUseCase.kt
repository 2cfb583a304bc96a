package fit.vitruve.vitruve.domain.useCases.filesStorage.getUserProfilePictureUseCase

import com.google.firebase.storage.StorageReference
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.domain.models.errors.GetUserProfilePictureError
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Default implementation of the GetUserProfilePictureUseCase interface.
 * Responsible for obtaining the reference and data of a user's profile image in Firebase Storage.
 *
 * @property filesStorageRepository The repository providing access to Firebase Storage operations.
 */
class DefaultGetUserProfilePictureUseCase(private val filesStorageRepository: FilesStorageRepository): GetUserProfilePictureUseCase {

    /**
     * Retrieves the reference to a user profile image based on its path in Firebase Storage.
     *
     * @param path The path to the user profile image in Firebase Storage.
     * @return A StorageReference representing the location of the user profile image.
     */
    override fun imageReference(path: String): StorageReference {
        // Unlike imageData, this does not suspend; it hands back the repository's reference as is.
        return filesStorageRepository.fileReference(path)
    }

    /**
     * Downloads the data (byte array) of a user profile image from Firebase Storage.
     * This method suspends the coroutine until the file download is completed successfully or an error occurs.
     *
     * @param path The path to the user profile image in Firebase Storage.
     * @return A byte array containing the image data.
     * @throws GetUserProfilePictureError if an error occurs during the file download process.
     */
    override suspend fun imageData(path: String): ByteArray {
        // The same resume-once rule applies as for deletion. The whole file is returned as one
        // ByteArray, so a large image costs its full size in memory.
        return suspendCoroutine<ByteArray> { cont ->
            filesStorageRepository.downloadFileData(path){
                it.onSuccess {
                    cont.resume(it)
                }
                it.onFailure {
                    // The original failure is kept as the cause, so the underlying storage error
                    // stays reachable for callers that unwrap it.
                    cont.resumeWithException(GetUserProfilePictureError("Error obtaining user profile", it))
                }
            }
        }
    }
}
