/*
 * Turns the Retrofit result of an exercise icons request into a Result and hands it to one
 * callback. A 2xx response with a body becomes a success. Any other response is sorted first by
 * status code, then by the JSON "message" field of its error body, into authentication, server or
 * invalid-response failures. Transport errors that reach onFailure are split by exception type.
 * Each path ends in a single callback invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IconsResponseCallback(private val callback: (Result<List<ExerciseIconDto>>) -> Unit) :
    Callback<List<ExerciseIconDto>> {
    override fun onResponse(
        call: Call<List<ExerciseIconDto>>,
        response: Response<List<ExerciseIconDto>>
    ) {
        val code = response.raw().code
        // The body is read only for 2xx statuses, so for any other status it stays null and the
        // error branch below is taken.
        val body = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }

        // A missing body is treated as an error even for a 2xx status
        val result: Result<List<ExerciseIconDto>> = if (body == null || code !in 200..299) {
            when {
                // 401 and 408 are mapped from the status alone, without reading the error body.
                code == 401 -> Result.failure(AuthenticationError.Unauthorized)
                code == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                else -> {
                    val errorBody = response.errorBody()
                    // string() consumes the error body, so bodyText is the one copy used for
                    // parsing and for the failures built below. It is null when there is no error
                    // body, for example on a 2xx response with an empty body.
                    val bodyText = errorBody?.string()
                    var bodyObject: JsonElement? = null
                    var message: String? = null
                    try {
                        // A null text, non-JSON text, or JSON that is not an object throws here.
                        // The catch records the exception and leaves both bodyObject and message
                        // null.
                        bodyObject = JsonParser.parseString(bodyText)
                        message = bodyObject?.asJsonObject?.get("message")?.asString
                    } catch (error: Throwable) {
                        Firebase.crashlytics.recordException(error)
                        bodyObject = null
                        message = null
                    }
                    // Any 5xx becomes a ServerError whatever its message says. Only other codes go
                    // on to the message checks.
                    if (code in 500..599) {
                        Result.failure(
                            NetworkServiceError.ServerError(bodyText, message)
                        )
                    } else if (message == null) {
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode = code,
                                payload = bodyText,
                                jsonPayload = bodyObject,
                                errorString = message
                            )
                        )
                    } else {
                        // This is a case-insensitive prefix match. A 403 whose message starts with
                        // the UNAUTHORIZED raw value, in any casing, becomes Unauthorized. A 400
                        // with message "bad page" stays InvalidResponse with errorString "bad
                        // page".
                        if (message.uppercase()
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                        ) {
                            Result.failure(AuthenticationError.Unauthorized)
                        } else {
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode = code,
                                    payload = bodyText,
                                    jsonPayload = bodyObject,
                                    errorString = message
                                )
                            )
                        }
                    }
                }
            }
        } else {
            Result.success(body)
        }
        return callback(result)
    }


    /**
     * Called when no HTTP response was received. The exception type picks the ConnectionFailure,
     * and the original exception is kept as its cause.
     */
    override fun onFailure(call: Call<List<ExerciseIconDto>>, error: Throwable) {
        when (error) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            error
                        )
                    )
                )
            )

            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(
                            error
                        )
                    )
                )
            )
            else -> callback(Result.failure(NetworkServiceError.Failure(error)))
        }
    }
}
