/*
 * Sealed throwable type for rejected training updates; the specific problem travels in details,
 * not in the message.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class UpdateTrainingError(
    message: String?, cause: Throwable? = null
) : Throwable(message = message, cause = cause) {
    class InvalidFieldFormat(val details: String): UpdateTrainingError(message = "Invalid field format")
}
