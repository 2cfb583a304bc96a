/*
 * Turns the outcome of a Retrofit create-exercise request into a single Result for the wrapped
 * callback. onResponse sorts by HTTP status first: a 2xx response with a body succeeds, and 401
 * and 408 map straight to errors. For every other status, the error body is parsed as JSON, and
 * its "message" field picks a specific error type. onFailure covers requests that got no HTTP
 * response, telling DNS and timeout errors apart from other throwables. Each of the two methods
 * invokes the callback once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The wrapped callback is the only output; nothing is returned or thrown to Retrofit.
 */
internal class ExerciseCreateCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val statusCode = response.raw().code
        // The body is read only for successful responses, so a non-2xx status can never produce a
        // success result.
        val body = if (response.isSuccessful) response.body() else null
        // A 2xx response without a body is handled like an error response.
        callback(when {
            // Branch order matters: 401 and 408 are checked before any error-body parsing, so
            // their bodies are never read.
            statusCode in 200..299 && body != null -> Result.success(body)
            statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
            statusCode == 408 -> Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
            )
            else -> {
                // string() consumes the error body, so rawBody is kept and reused for every error
                // built below instead of being read again.
                val rawBody = response.errorBody()?.string()
                var parsedMessage: String? = null
                var parsedBody: JsonElement? = null
                try {
                    // Parsing can throw in several ways: asJsonObject throws for a JSON array or
                    // primitive, and asString throws for a non-primitive "message". A missing
                    // "message" key just leaves parsedMessage null.
                    parsedBody = JsonParser.parseString(rawBody)
                    parsedMessage = parsedBody?.asJsonObject?.get(
                        "message"
                        )?.asString
                } catch (e: Throwable) {
                    // Both values are reset because parsedBody may already be set when the message
                    // extraction throws; the error then carries neither value.
                    Firebase.crashlytics.recordException(e)
                    parsedBody = null
                    parsedMessage = null
                }
                // Any 5xx becomes ServerError whatever its message; other statuses such as 400 or
                // 403 go on to message matching.
                when (statusCode) {
                    in 500..599 -> {
                        Result.failure(
                            NetworkServiceError.ServerError(
                                rawBody,
                                parsedMessage
                            )
                        )
                    }
                    else -> {
                        if (parsedMessage != null) {
                            // This is a case-insensitive prefix test, so a message beginning with
                            // the UNAUTHORIZED text maps to Unauthorized even on a non-401 status.
                            if (!parsedMessage
                                            .uppercase()
                                            .startsWith(
                                                ErrorMessage
                                                        .UNAUTHORIZED
                                                        .rawValue
                                                        .uppercase()
                                            )
                            ) {
                                // The upper-cased message must equal a raw value exactly; any
                                // unmatched message gives null, which the elvis below turns into
                                // InvalidResponse with the status, raw body, parsed JSON and
                                // message.
                                when (parsedMessage.uppercase()) {
                                    ErrorMessage
                                            .MISSING_MANDATORY_FIELDS
                                            .rawValue
                                    -> Result.failure(
                                        CreateExerciseError.MissingMandatoryFields
                                    )
                                    ErrorMessage
                                            .ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED
                                            .rawValue
                                    -> Result.failure(
                                        CreateExerciseError.LimitReachedExercise()
                                    )
                                    ErrorMessage
                                            .MAX_CUSTOM_TAGS_FOR_USER
                                            .rawValue
                                    -> Result.failure(
                                        CreateExerciseError.MaxCustomTagsForUser
                                    )
                                    ErrorMessage
                                            .MAX_FAVOURITES_REACHED
                                            .rawValue
                                    -> Result.failure(
                                        CreateExerciseError.MaxFavoritesCount
                                    )
                                    else -> null
                                } ?: Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        rawBody,
                                        parsedBody,
                                        parsedMessage
                                    )
                                )
                            } else {
                                Result.failure(
                                    AuthenticationError.Unauthorized
                                )
                            }
                        } else {
                            // No usable message was found, but parsedBody may still hold valid
                            // JSON, for example an object without "message", and it is passed on
                            // for inspection.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    rawBody,
                                    parsedBody,
                                    null
                                )
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Called when no HTTP response arrived: UnknownHostException means the host could not be
     * resolved, SocketTimeoutException means a timeout, and any other throwable is wrapped as a
     * generic Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        callback(
            Result.failure(
                when (t) {
                    is UnknownHostException ->
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    is SocketTimeoutException ->
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    else -> NetworkServiceError.Failure(t)
                }
            )
        )
    }
}
