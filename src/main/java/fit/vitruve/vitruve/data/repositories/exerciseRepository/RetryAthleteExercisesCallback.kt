/*
 * Maps a Retrofit reply for the athlete exercise list to one Result for the wrapped callback,
 * using the same classification as AthleteExercisesCallback. A 2xx reply with a body succeeds.
 * Otherwise 401 and 408 map directly, and for other codes the error body's JSON "message" field
 * selects a server, authentication, exercise-specific or invalid-response error. Calls that
 * produce no reply go through onFailure, where the throwable's type picks the connection error.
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

internal class RetryAthleteExercisesCallback(private val callback: (Result<List<ExerciseDto>>) -> Unit) : Callback<List<ExerciseDto>> {
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
            val code = response.raw().code
            val body = if (response.isSuccessful) response.body() else null

            if (List::class == Unit::class && code in 200..299) {
                @Suppress("UNCHECKED_CAST") callback(Result.success(Unit as List<ExerciseDto>))
                return
            }

            // Taken for any non-2xx code and for a 2xx whose body is null. Each outcome below ends
            // in exactly one callback call.
            if (body == null || code !in 200..299) {

                val failure = when (code) {
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // The error body can be consumed only once, so its text is kept and reused
                        // for parsing and for every error that carries the raw body.
                        val errorBodyContent = response.errorBody()?.string()
                        var jsonObject: JsonElement? = null
                        var errorMessage : String?

                        try {
                            jsonObject = JsonParser.parseString(errorBodyContent)
                            // A missing "message" key gives null without throwing. A root that is
                            // not a JSON object throws and is handled by the catch.
                            errorMessage = jsonObject?.asJsonObject?.get("message")?.asString
                        }catch(e: Throwable){
                            Firebase.crashlytics.recordException(e)
                            jsonObject = null
                            errorMessage = null
                        }

                        when {
                            // Checked before any message rule. For example, 500 with
                            // {"message":"x"} is always a ServerError carrying both the body and
                            // "x".
                            code in 500..599 -> NetworkServiceError.ServerError(errorBodyContent, errorMessage)
                            // Reached only for non-5xx codes whose body yielded no message, such
                            // as a non-JSON body or a JSON object without the key.
                            errorMessage == null -> NetworkServiceError.InvalidResponse(
                                code,
                                errorBodyContent,
                                jsonObject,
                                null
                            )
                            // A case-insensitive prefix test, so extra text after the unauthorized
                            // phrase still maps to Unauthorized.
                            errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized
                            else -> {
                                // Exact match of the upper-cased message against three stored raw
                                // values. Any other text gives null and falls through to
                                // InvalidResponse with the message kept.
                                val error = errorMessage.uppercase().let {
                                    when (it) {
                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                        ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                        ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                        else -> null
                                    }
                                }

                                // Returning here exits onResponse itself, skipping the shared
                                // failure call at the end of the branch.
                                if (error != null) {
                                    callback(Result.failure(error))
                                    return
                                }

                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorBodyContent,
                                    jsonObject,
                                    errorMessage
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
            // DNS failures and socket timeouts become ConnectionError variants. Any other
            // throwable is wrapped in a generic Failure.
            if(t is UnknownHostException){
                val failure = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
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
