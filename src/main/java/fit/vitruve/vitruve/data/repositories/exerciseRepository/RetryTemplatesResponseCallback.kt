/*
 * Turns the outcome of a Retrofit request for exercise templates into a Result and passes it to
 * the stored callback. onResponse sorts by HTTP code first. Only when no code rule matches does it
 * read and parse the error body, and the body's "message" field then picks a typed error.
 * onFailure maps transport exceptions to connection errors. Each Retrofit callback ends in one
 * call of callback: a success carrying the template list, or a failure carrying one of the error
 * types.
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
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callback receives either Result.success with the List<ExerciseTemplateDto> or Result.failure
 * with an AuthenticationError, NetworkServiceError or FetchExercisesError.
 */
class RetryTemplatesResponseCallback(val callback: (Result<Any?>) -> Unit) : Callback<List<ExerciseTemplateDto>> {
    override fun onResponse(
        call: Call<List<ExerciseTemplateDto>>,
        response: Response<List<ExerciseTemplateDto>>
    ) {
        val code = response.raw().code
        // The body is read only for successful responses. A 2xx with a null body skips the success
        // branch. Because errorBody is null for a successful response, the parse below throws, so
        // the result is InvalidResponse with a null message.
        val body = if (response.isSuccessful) response.body() else null
        // Unit-typed endpoints succeed without a body
        val result = if (List::class == Unit::class && code in 200..299) {
            Result.success(Unit as? Any)
        } else if (body != null && code in 200..299) {
            Result.success(body)
        } else if (code == 401) {
            Result.failure(AuthenticationError.Unauthorized)
        } else if (code == 408) {
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(
                        null
                    )
                )
            )
        } else {


            val errorString = response.errorBody()?.string()
            var jsObject: JsonElement? = null
            // A missing "message" field yields null without throwing. A body that is not a JSON
            // object makes the parse throw; that is recorded to Crashlytics and leaves message and
            // jsObject null. For example, a 400 with the plain-text body "Bad request" ends as
            // InvalidResponse(400, "Bad request", null, null).
            val message = try {
                jsObject = JsonParser.parseString(errorString)
                jsObject?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                jsObject = null
                null
            }


            when {
                // 5xx is checked before the message rules. A 503 with {"message":"down"} gives
                // ServerError(errorString, "down") even if that message would match a known error.
                code in 500..599 -> {
                    Result.failure(
                        NetworkServiceError.ServerError(
                            errorString, message
                        )
                    )
                }

                message == null -> {
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            code, errorString, jsObject, null
                        )
                    )
                }

                // This is a case-insensitive prefix match: any message beginning with the
                // UNAUTHORIZED raw value is treated the same as an HTTP 401.
                message.uppercase()
                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                    Result.failure(AuthenticationError.Unauthorized)
                }

                else -> {
                    // The upper-cased message must equal a raw value exactly as stored. A message
                    // that matches none keeps its text inside InvalidResponse.
                    val networkServiceError = when {
                        message.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                            FetchExercisesError.NotEnoughPermissions()
                        }

                        message.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> {
                            FetchExercisesError.UserMustBeAthlete()
                        }

                        message.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> {
                            FetchExercisesError.ErrorCreatingExercise()
                        }
                        else -> null
                    }

                    if (networkServiceError != null) {
                        Result.failure(networkServiceError)
                    } else {
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code, errorString, jsObject, message
                            )
                        )
                    }
                }
            }
        }
        callback(result)
    }

    /**
     * Runs when no HTTP response arrived. Only UnknownHostException and SocketTimeoutException get
     * specific connection errors; anything else is wrapped in Failure with its cause.
     */
    override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                )
            }

            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(
                                t
                            )
                        )
                    )
                )
            }

            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }


    }
