/*
 * Bundles a user update result with a profile picture upload result, which may be null.
 */
package fit.vitruve.vitruve.presentation.models

class UpdateUserAndImageResult(
    val updatedUserResult: UpdateUserResult,
    val uploadedUserProfilePictureResult: UploadUserProfilePictureResult?
)
