/*
 * Sealed network failure types that tell apart being offline, a failed host lookup, an unreachable
 * backend and a timeout.
 */
package fit.vitruve.vitruve.data.models.errors

import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * No case sets a message; only CannotResolveHost and Timeout keep the original exception, as the
 * cause.
 */
sealed class ConnectionFailure(message: String?, cause:Throwable?) : Throwable(message, cause) {
    object NetworkUnavailable: ConnectionFailure(null, null)
    class CannotResolveHost(cause: UnknownHostException) : ConnectionFailure(null, cause)
    object BackendServerUnreachable : ConnectionFailure(null, null)
    /**
     * The cause is nullable, so a Timeout can be raised without an underlying exception.
     */
    class Timeout(cause: SocketTimeoutException?) : ConnectionFailure(null, cause)
}
