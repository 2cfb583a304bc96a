/*
 * Error raised when getting a profile picture fails, with optional message and cause.
 */
package fit.vitruve.vitruve.domain.models.errors

class GetUserProfilePictureError(message: String?, cause: Throwable?) :
    Throwable(message, cause)
