package fit.vitruve.vitruve.domain.useCases.filesStorage.getUserProfilePictureUseCase

import com.google.firebase.storage.StorageReference
import fit.vitruve.vitruve.domain.models.errors.GetUserProfilePictureError

/**
 * Interface defining the contract for a use case responsible for obtaining a user's profile picture from Firebase Storage.
 *
 * Implementations of this interface handle the logic for obtaining a reference and data of a user's profile image.
 */
interface GetUserProfilePictureUseCase {
    /**
     * This does not suspend and declares no exception, so it can be called outside a coroutine.
     */
    fun imageReference(path: String): StorageReference
    /**
     * The implementation converts every repository failure into this type, so no raw storage error
     * escapes imageData.
     */
    @Throws(GetUserProfilePictureError::class)
    suspend fun imageData(path: String): ByteArray
}
