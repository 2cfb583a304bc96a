/*
 * Turns the Retrofit outcome of a Unit-typed download call into a Result for the callback. Any 2xx
 * status succeeds. Other statuses become typed errors, first by status code (408, 401) and then by
 * the "message" field of a JSON error body. Transport exceptions in onFailure become connection or
 * generic failures. The callback receives one result for each response or failure.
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
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RetryDownloadResponseCallback(
    private val callback: (result: Result<Unit>) -> Unit
) : Callback<Unit> {

    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>
    ) {
        // The body is read only for successful responses, so for every error status it is null.
        val body = if (response.isSuccessful) response.body() else null
        callback(when {
            // The first condition is always true, so any status from 200 to 299 yields success
            // whether or not a body came back, e.g. 204 with no body.
            Unit::class == Unit::class && response.raw().code in 200 until 300 ->
                Result.success(Unit)
            // Reached only with a status outside 200..299, so this branch builds the failure for
            // every non-2xx response.
            body == null || response.raw().code !in 200 until 300 -> Result.failure(when (response.raw().code) {
                HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null))

                HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized

                else -> {
                    // The raw error text is kept so it can be attached to ServerError or
                    // InvalidResponse even when it is not valid JSON.
                    val errorStr = response.errorBody()?.string()

                    var json: JsonElement? = null
                    // Gson throws when the text is not JSON, when its root is not an object, or
                    // when "message" is not a primitive; each case is caught and leaves
                    // errorMessage null.
                    val errorMessage = try {
                        json = JsonParser.parseString(errorStr)
                        json?.asJsonObject?.get("message")?.asString
                    } catch (exception: Throwable) {
                        Firebase.crashlytics.recordException(exception)
                        // Parsing may have succeeded before the message lookup threw, so json is
                        // cleared and InvalidResponse gets null rather than that tree whenever
                        // extraction failed.
                        json = null
                        null
                    }

                    when {
                        // Any 5xx becomes ServerError, even when the body carried a recognised
                        // message.
                        response.raw().code in 500 until 600 -> NetworkServiceError.ServerError(
                            errorStr, errorMessage)

                        // Without a readable message, for example a 404 with an HTML body, the
                        // status, raw text and tree go into InvalidResponse.
                        errorMessage == null -> NetworkServiceError.InvalidResponse(response.raw().code,
                            errorStr,
                            json,
                            null)

                        // This is a case-insensitive prefix match, so a message that starts with
                        // the UNAUTHORIZED value and adds detail still maps to Unauthorized.
                        errorMessage.uppercase()
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized

                        else -> {
                            // The message is uppercased and compared with each raw value as
                            // declared, so a match needs the whole message, not a prefix.
                            when (errorMessage.uppercase()) {
                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()

                                else -> null
                            }?.let {
                                // The let lambda is inline, so this return leaves onResponse
                                // itself and skips the outer callback call, keeping the callback
                                // to one invocation.
                                callback(Result.failure(it))
                                return
                            }

                            // A 4xx with an unrecognised message, e.g. 400 and "bad id", ends here
                            // with that message attached.
                            NetworkServiceError.InvalidResponse(response.raw().code,
                                errorStr,
                                json,
                                errorMessage)
                        }
                    }
                }
            })
            else -> Result.success(body)
        })
    }

    /**
     * Retrofit reports transport problems here. Unresolved hosts and socket timeouts get their own
     * ConnectionFailure kinds carrying the exception, and everything else is wrapped as a generic
     * Failure.
     */
    override fun onFailure(
        call: Call<Unit>,
        t: Throwable
    ) = when (t) {
        is UnknownHostException ->
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))

        is SocketTimeoutException ->
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))

        else ->
            callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
