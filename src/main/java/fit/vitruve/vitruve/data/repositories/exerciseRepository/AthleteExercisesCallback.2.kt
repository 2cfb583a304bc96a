/*
 * Turns a Retrofit reply for the athlete exercise list into one Result for the wrapped callback.
 * onResponse handles replies that reached the server. A 2xx reply with a body succeeds. Other
 * replies are classified by status code, then by the "message" field of a JSON error body, into
 * authentication, connection, server, exercise-specific or invalid-response errors. onFailure
 * handles calls that got no reply and sorts the throwable by type. Each path invokes the callback
 * once and returns.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AthleteExercisesCallback(private val callback: (Result<List<ExerciseDto>>) -> Unit) : Callback<List<ExerciseDto>> {
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        if (List::class == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST") callback(Result.success(Unit as List<ExerciseDto>))
            return
        }

        // A 2xx reply whose body is null also enters this branch. It is reported as a failure
        // keyed on its status code, never as an empty success.
        if (body == null || code !in 200..299) {

            val failure = when (code) {

                // 401 and 408 are mapped without reading the error body. 408 gets a Timeout with
                // no cause, unlike the socket timeouts in onFailure.
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {

                    val errorBodyContent = response.errorBody()?.string()
                    var jsonObject: JsonElement? = null
                    var errorMessage : String?

                    try {
                        jsonObject = JsonParser.parseString(errorBodyContent)
                        errorMessage = jsonObject?.asJsonObject?.get("message")?.asString
                    }catch(e: Throwable){
                        // Any throw while parsing or extracting the field is recorded, for example
                        // when the body is not a JSON object. Both values are then left null, so
                        // the reply falls to ServerError or InvalidResponse instead of escaping.
                        Firebase.crashlytics.recordException(e)
                        jsonObject = null
                        errorMessage = null
                    }

                    when {
                        // 5xx is checked first, so a server error is never reclassified by its
                        // message. Example: 503 with {"message":"x"} gives ServerError(body, "x").
                        code in 500..599 ->
                            NetworkServiceError.ServerError(errorBodyContent, errorMessage)

                        // Example: 422 with body {"error":"x"} has no message key, so errorMessage
                        // is null and the result is InvalidResponse(422, body, parsed object,
                        // null).
                        errorMessage == null ->
                            NetworkServiceError.InvalidResponse(
                                statusCode = code,
                                rawBody = errorBodyContent,
                                jsonObject = jsonObject,
                                message = null
                            )

                        errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                            AuthenticationError.Unauthorized

                        else -> {
                            // Only the message is upper-cased here, and it must equal a stored
                            // rawValue exactly. An unmatched message yields null.
                            val error = errorMessage.uppercase().let {
                                when (it) {
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                    else -> null
                                }
                            }

                            // This return leaves onResponse from inside the when expression. The
                            // shared failure call below is skipped, so the callback still runs
                            // only once.
                            if (error != null) {
                                callback(Result.failure(error))
                                return
                            }

                            NetworkServiceError.InvalidResponse(
                                statusCode = code,
                                rawBody = errorBodyContent,
                                jsonObject = jsonObject,
                                message = errorMessage
                            )
                        }

                    }
                }

            }

            callback(Result.failure(failure))
            return
        }

        callback(Result.success(body))
    }

    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {

        // No HTTP reply was obtained. Type checks pick specific connection errors that keep the
        // throwable as cause.
        if(t is UnknownHostException){
            val failure = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            callback(Result.failure(failure))

            return
        }

        if(t is SocketTimeoutException){
            val failure = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            callback(Result.failure(failure))

            return
        }

        callback(Result.failure(NetworkServiceError.Failure(t)))
    }
}
