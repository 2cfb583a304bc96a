/*
 * Turns the outcome of a Retrofit call with no response body into a Result<Unit> for a single
 * callback. onResponse treats any 2xx status as success. For other statuses it sorts the reply
 * first by status code, then by the "message" field parsed from the JSON error body, into
 * authentication, timeout, server, exercise-specific or invalid-response errors. onFailure handles
 * transport exceptions instead, setting host lookup failures and socket timeouts apart from the
 * rest. Every path calls the callback exactly once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for handling the retrofit download exercise API call.
 * Processes responses and errors, converting them into Result objects.
 */
class DownloadExerciseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {

    /**
     * Handles an API response, including JSON error parsing if needed.
     *
     * @param call the call to the API.
     * @param response response from the API.
     */
    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>
    ) {
        var okJSON: Unit? = null

        // The status comes from the raw OkHttp response, and it drives every branch below,
        // including the success test.
        val code = response.raw().code
        if (response.isSuccessful) {
            okJSON = response.body()
        }

        // Any status from 200 to 299 reports success with Unit, whether or not a body was read
        // above.
        if (Unit::class == Unit::class && code in 200..299) {
            callback(Result.success(Unit))
        } else if (okJSON == null || code !in 200..299) {
            // 401 and 408 are decided by status alone, before the error body is read; 408 yields a
            // Timeout with no underlying exception, unlike the socket timeout in onFailure.
            if (code == 401) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            } else if (code == 408) {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                underlying = null
                            )
                        )
                    )
                )
                return
            }
            val statusCode = code
            // The error body is read as text once, and that same string is carried into every
            // failure built below.
            val errorDescription = response.errorBody()?.string()
            var errorJSON: JsonElement? = null
            var serverErrorMessage: String? = null
            try {
                errorJSON = JsonParser.parseString(errorDescription)
                // A body that is not a JSON object throws here and counts as unparseable
                serverErrorMessage =
                    errorJSON?.asJsonObject?.get(
                        "message"
                    )?.asString
            } catch (error: Throwable) {
                // The parse error is recorded to Crashlytics, and both values are reset so the
                // checks below treat the body as having no message.
                Firebase.crashlytics.recordException(error)
                errorJSON = null
                serverErrorMessage = null
            }
            // Any 5xx becomes ServerError even when a message was parsed; for example, 503 with
            // body {"message":"X"} carries both the raw text and "X".
            if (statusCode in 500..599) {
                callback(
                    Result.failure(
                        NetworkServiceError.ServerError(
                            errorDescription = errorDescription,
                            serverErrorMessage = serverErrorMessage
                        )
                    )
                )
                return
            }
            // Without a usable message, the failure holds only the status, the raw text and
            // whatever JSON was parsed.
            if (serverErrorMessage == null) {
                callback(
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            statusCode = statusCode,
                            errorDescription = errorDescription,
                            errorJSON = errorJSON,
                            rawFetchExercisesErrorMessage = null
                        )
                    )
                )
                return
            } else if (serverErrorMessage.uppercase()
                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
            ) {
                // A message that starts with the UNAUTHORIZED text, in any letter case, maps to
                // the same error as a 401.
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }
            // Unlike the prefix test above, these are exact comparisons of the uppercased message
            // against each raw value as stored, so at most one can match.
            var detailedError: FetchExercisesError? = null
            if (serverErrorMessage
                    .uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue
            ) {
                detailedError = FetchExercisesError.NotEnoughPermissions()
            } else if (serverErrorMessage
                    .uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue
            ) {
                detailedError = FetchExercisesError.UserMustBeAthlete()
            } else if (serverErrorMessage
                    .uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue
            ) {
                detailedError = FetchExercisesError.ErrorCreatingExercise()
            }

            if (detailedError != null) {
                callback(Result.failure(detailedError))
            } else {
                // A message that matches none of the known values is still passed on inside
                // InvalidResponse, so callers can inspect it.
                callback(
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            statusCode = statusCode,
                            errorDescription = errorDescription,
                            errorJSON = errorJSON,
                            rawFetchExercisesErrorMessage = serverErrorMessage
                        )
                    )
                )
            }
        } else {
            callback(Result.success(okJSON as Unit))
        }
    }

    /**
     * Handles a failure in the API call, such as network issues.
     *
     * @param call the retrofit call.
     * @param t the error that occurred.
     */
    override fun onFailure(
        call: Call<Unit>,
        t: Throwable
    ) {
        // Here the request got no HTTP reply. Host lookup failures and socket timeouts each get
        // their own ConnectionFailure, keeping the exception as underlying.
        if (t is UnknownHostException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(underlying = t)
                    )
                )
            )
        } else if (t is SocketTimeoutException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(underlying = t)
                    )
                )
            )
        } else {
            // Any other exception is wrapped unchanged as the cause of a generic Failure.
            callback(
                Result.failure(
                    NetworkServiceError.Failure(cause = t)
                )
            )
        }
    }
}
