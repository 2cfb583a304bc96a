/*
 * Sealed throwable types for the ways a user migration can stop; each case is a singleton object
 * with no cause.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class MigrationError(
    message: String?,
    cause: Throwable?,
) : Throwable(message = message, cause = cause) {
    object MissingValueForUid : MigrationError("Missing UID for user migration", null)

    object NoMigrationNeeded :
        MigrationError("No migration needed, since there is no data in realtime db", null)
}
