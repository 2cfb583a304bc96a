/*
 * Builds a user's profile picture storage path from their id.
 */
package fit.vitruve.vitruve.data.utils

object VitruveUserUtils {
    fun defaultProfilePicturePath(userId: String): String =
            "userPhotos/users/$userId/profilePicture"
}
