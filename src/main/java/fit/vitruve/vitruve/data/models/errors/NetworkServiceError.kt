/*
 * Sealed throwable types that let callers branch exhaustively on how a network request failed.
 */
package fit.vitruve.vitruve.data.models.errors

import com.google.gson.JsonElement

sealed class NetworkServiceError(
    message: String?,
    cause: Throwable?,
) : Throwable(message = message, cause = cause) {

    class Failure(
        cause: Throwable,
    ) : NetworkServiceError(null, cause)

    class ConnectionError(
        cause: ConnectionFailure,
    ) : NetworkServiceError(null, cause)

    /**
     * A null errorMessage becomes a question mark, so code 404 gives "Invalid network response
     * [404]: ?".
     */
    class InvalidResponse(
        val httpCode: Int,
        val rawResponse: String?,
        val jsonResponse: JsonElement?,
        val errorMessage: String?,
    ) : NetworkServiceError(
        "Invalid network response [$httpCode]: ${errorMessage ?: "?"}",
        null
    )

    /**
     * Its message is always "Server error"; the details are kept only in these two properties.
     */
    class ServerError(val rawResponse: String?, val errorMessage: String?): NetworkServiceError(
        "Server error",
        null
    )
}
