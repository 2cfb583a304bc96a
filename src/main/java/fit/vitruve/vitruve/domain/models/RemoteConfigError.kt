/*
 * Sealed Throwable hierarchy for remote config failures: no internet, an internal error wrapping a
 * cause, or an invalid config with a message.
 */
package fit.vitruve.vitruve.domain.models

sealed class RemoteConfigError(
    message: String? = null,
    cause: Throwable? = null
) : Throwable(message, cause) {

    object NoInternet : RemoteConfigError()

    class InternalError(cause: Throwable?): RemoteConfigError(null, cause)

    class InvalidConfig(message: String?, cause: Throwable?): RemoteConfigError(message = message, cause = cause)
}
