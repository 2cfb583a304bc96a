/*
 * Error raised when uploading a profile picture fails, with optional message and cause.
 */
package fit.vitruve.vitruve.domain.models.errors

class UploadUserProfilePictureError(message: String?, cause: Throwable?) :
    Throwable(message, cause)
