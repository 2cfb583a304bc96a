/*
 * Closed set of upload outcomes: success carries the stored file's metadata, and both failure
 * cases carry only an Int.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.data.models.StorageFileMetadata

sealed class UploadUserProfilePictureResult {
    class Success(val uploadedImage: StorageFileMetadata): UploadUserProfilePictureResult()
    class UploadError(val errorMessage: Int): UploadUserProfilePictureResult()
    class OtherError(val errorMessage: Int) : UploadUserProfilePictureResult()
}
