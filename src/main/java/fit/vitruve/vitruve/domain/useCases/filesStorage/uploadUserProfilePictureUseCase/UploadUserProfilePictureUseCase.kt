package fit.vitruve.vitruve.domain.useCases.filesStorage.uploadUserProfilePictureUseCase

import fit.vitruve.vitruve.data.models.StorageFileMetadata
import fit.vitruve.vitruve.domain.models.errors.UploadUserProfilePictureError

/**
 * Interface defining the contract for a use case responsible for uploading a user's profile picture.
 *
 * Implementations of this interface handle the logic for uploading an image file to Firebase Storage.
 */
interface UploadUserProfilePictureUseCase {
    /**
     * This matches the implementation, which converts every repository failure into this type.
     */
    @Throws(UploadUserProfilePictureError::class)
    suspend fun execute(image: ByteArray, userId: String): StorageFileMetadata
}
