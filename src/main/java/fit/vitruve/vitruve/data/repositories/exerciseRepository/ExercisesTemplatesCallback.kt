/*
 * Turns the Retrofit response or transport failure of the exercise-templates request into one
 * Result for the caller. A 2xx response with a body passes the list through. Everything else is
 * classified first by status code, then by the JSON "message" field of the error body, into
 * authentication, timeout, server, FetchExercisesError or InvalidResponse failures. No path
 * invokes the callback twice.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import kotlin.Result
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExercisesTemplatesCallback(
    private val callback: (Result<List<ExerciseTemplateDto?>>) -> Unit,
) : Callback<List<ExerciseTemplateDto?>?> {

    override fun onResponse(
        call: Call<List<ExerciseTemplateDto?>?>,
        response: Response<List<ExerciseTemplateDto?>?>
    ) {
        // The code is taken from the raw OkHttp response, so it is the HTTP status even when
        // isSuccessful is false.
        val statusCode = response.raw().code

        val body = if (response.isSuccessful) response.body() else null

        // A 2xx with a null body is not success. It falls to the classification below, where, with
        // no readable error message, it ends as InvalidResponse.
        if (body != null && statusCode in 200..299) {
            callback.invoke(Result.success(body))
        } else {
            // Stupid compiler seems to infer the wrong type
            val failure: Result<List<ExerciseTemplateDto?>> = when (statusCode) {
                // A 401 and a 408 are mapped straight from the status, and the error body is never
                // read.
                HttpURLConnection.HTTP_UNAUTHORIZED -> Result.failure(AuthenticationError.Unauthorized)
                HttpURLConnection.HTTP_CLIENT_TIMEOUT -> Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
                else -> {
                    // string() consumes the error body stream, so it is read once here and the
                    // text is reused for every failure built below.
                    val errorBody = response.errorBody()?.string()

                    // A body that is not a JSON object with a readable message drops both values
                    var bodyJson: JsonElement? = null
                    val errorMessage: String? =
                        try {
                            bodyJson = JsonParser.parseString(errorBody)
                            // A missing "message" key yields null without throwing, so bodyJson is
                            // kept and, outside the 5xx range, the response ends as
                            // InvalidResponse with a null message.
                            bodyJson?.asJsonObject?.get("message")?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            bodyJson = null
                            null
                        }

                    // Any 5xx becomes ServerError whatever the message says, so the message checks
                    // below only apply to other codes such as 403 or 422.
                    if (statusCode in 500..599) {
                        Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage))
                    } else {
                        if (errorMessage == null) {
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorBody,
                                    bodyJson,
                                    null
                                )
                            )
                        } else {
                            // Prefix match that ignores case on both sides: the UNAUTHORIZED raw
                            // value followed by extra detail still maps to
                            // AuthenticationError.Unauthorized.
                            if (errorMessage.uppercase(Locale.ROOT)
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                            ) {
                                Result.failure(AuthenticationError.Unauthorized)
                            } else {
                                // Whole-message match: the uppercased message must equal a raw
                                // value exactly as written, unlike the prefix test above.
                                val error = when (errorMessage.uppercase(Locale.ROOT)) {
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                    else -> null
                                }

                                if (error != null) {
                                    callback.invoke(Result.failure(error))
                                    // Returns right after reporting, so the final
                                    // callback.invoke(failure) is not reached a second time.
                                    return
                                } else {
                                    // Unknown message on a non-5xx code: for example, 422 with
                                    // {"message":"x"} gives InvalidResponse(422, the raw body
                                    // text, the parsed object, "x").
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorBody,
                                            bodyJson,
                                            errorMessage
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            callback.invoke(failure)
        }
    }

    override fun onFailure(call: Call<List<ExerciseTemplateDto?>?>, t: Throwable) {
        // Transport errors are classified by exception type. DNS resolution failures and socket
        // timeouts get their own ConnectionFailure, and any other throwable becomes a generic
        // Failure.
        when (t) {
            is UnknownHostException -> {
                val error =
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(
                            t
                        )
                    )
                callback.invoke(Result.failure(error))
            }
            is SocketTimeoutException -> {
                // Unlike the 408 branch in onResponse, this timeout carries the thrown exception
                // as its cause.
                val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                callback.invoke(Result.failure(error))
            }
            else -> {
                val error = NetworkServiceError.Failure(t)
                callback.invoke(Result.failure(error))
            }
        }
    }
}
