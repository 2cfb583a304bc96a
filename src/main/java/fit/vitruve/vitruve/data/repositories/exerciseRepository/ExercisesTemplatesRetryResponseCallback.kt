/*
 * Turns the outcome of a Retrofit exercise-templates request into a Result and passes it to the
 * supplied function. onResponse accepts a 2xx reply with a non-null body as success. Otherwise it
 * maps the status code, then the error body's JSON "message", onto the app's authentication,
 * network or fetch error types. onFailure instead maps transport exceptions: unresolved hosts and
 * socket timeouts become connection errors, and anything else becomes a generic failure.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ExercisesTemplatesRetryResponseCallback(
        private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit
) : Callback<List<ExerciseTemplateDto>> {
    override fun onResponse(call: Call<List<ExerciseTemplateDto>>, response: Response<List<ExerciseTemplateDto>>) {
            val code = response.raw().code
            val successData = response.run {
                // body() can be null even on success, for example an empty 204. In that case the
                // 2xx branch below does not match and the reply is handled as an error.
                if (isSuccessful) body() else null
            }
            val result = when {
                List::class == Unit::class && code in 200..299 -> {
                    Result.success(Unit as List<ExerciseTemplateDto>)
                }

                successData != null && code in 200..299 -> Result.success(successData)

                else -> {
                    val failure: Throwable = when (code) {
                        // 401 and 408 are decided by status alone, without reading the error body.
                        HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized

                        HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(null)
                        )

                        else -> {
                            // errorBody() may be absent, which leaves rawJson null. An OkHttp body
                            // can be read only once, so it is read here and this one string is
                            // reused by every error built below.
                            val rawJson = response.errorBody()?.string()
                            // A body that is not a JSON object with a string message counts as unparsable
                            val (jsonElement, jsonMessage) = try {
                                val parsed: JsonElement? = JsonParser.parseString(rawJson)
                                // jsonElement survives only when the body parses as an object.
                                // Anything thrown along this chain, such as a non-object body or a
                                // message that is not a primitive, lands in the catch and nulls
                                // both values.
                                parsed to parsed
                                        ?.asJsonObject
                                        ?.get("message")
                                        ?.asString
                            } catch (e: Throwable) {
                                // The parse error is only logged; classification still continues
                                // with both values null.
                                Firebase.crashlytics.recordException(e)
                                null to null
                            }

                            when {
                                // Any 5xx becomes ServerError before the message is looked at. For
                                // example, 503 with {"message":"down"} yields ServerError(rawJson,
                                // "down").
                                code in 500..599 -> NetworkServiceError.ServerError(
                                        rawJson, jsonMessage
                                )

                                // Past this branch jsonMessage is non-null, which the later
                                // branches rely on. For example, a 404 with a non-JSON body ends
                                // here as InvalidResponse.
                                jsonMessage == null -> NetworkServiceError.InvalidResponse(
                                        code, rawJson, jsonElement, jsonMessage
                                )

                                // This is a case-insensitive prefix match, so any non-5xx message
                                // that begins with the unauthorized text maps to Unauthorized,
                                // whatever the status code.
                                jsonMessage.uppercase(Locale.ROOT)
                                        .startsWith(
                                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                                        ) -> AuthenticationError.Unauthorized

                                else -> {
                                    // Unlike the prefix test above, these cases require the whole
                                    // upper-cased message to equal a rawValue exactly.
                                    val message: FetchExercisesError? =
                                            when (jsonMessage.uppercase(Locale.ROOT)) {
                                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()

                                                ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()

                                                ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                                                    FetchExercisesError.ErrorCreatingExercise()

                                                else -> null
                                            }
                                    // An unrecognised message keeps the status, raw body and
                                    // parsed JSON in InvalidResponse for diagnosis.
                                    if (message == null) {
                                        NetworkServiceError.InvalidResponse(
                                                code, rawJson, jsonElement, jsonMessage
                                        )
                                    }
                                    else {
                                        message
                                    }
                                }
                            }
                        }
                    }
                    Result.failure(failure)
                }
            }
            // Every branch above produces exactly one Result, so each response reaches the
            // callback once.
            callback(result)
        }

    /**
     * Runs when the request produced no HTTP response at all, so there is no status code to
     * inspect.
     */
    override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) {
        callback(Result.failure(
            when (t) {
                is UnknownHostException -> NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                )

                is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                )

                else -> NetworkServiceError.Failure(t)
            }
        ))
    }
}
