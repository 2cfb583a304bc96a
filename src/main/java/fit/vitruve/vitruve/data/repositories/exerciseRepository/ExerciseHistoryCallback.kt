/*
 * Converts the Retrofit outcome of an exercise history request into a Result for one callback.
 * onResponse passes the list on for a 2xx status with a body. Otherwise 401 and 408 map by status
 * alone, and other statuses read the error body, take its JSON "message" and choose a typed error
 * from status and message. onFailure maps transport exceptions to connection errors, and each
 * branch of both methods ends in one callback call.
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

class ExerciseHistoryCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit
) : Callback<List<ExerciseDto>> {

    override fun onResponse(
        call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>
    ) {
        val statusCode = response.raw().code
        // Retrofit fills body only for successful responses, so error content is read from
        // errorBody below.
        val body = if (response.isSuccessful) response.body() else null


        // In effect, success needs a non-null body and a 2xx status. A 2xx with a null body, such
        // as a 204, is neither 401 nor 408, so it ends as InvalidResponse.
        if ((List::class == Unit::class && statusCode in 200..299) || (body != null && statusCode in 200..299)) {
            callback(Result.success(body as List<ExerciseDto>))
        } else {
            when (statusCode) {
                401 -> {
                    callback(Result.failure(AuthenticationError.Unauthorized))
                }

                // An HTTP 408 carries no exception, so Timeout gets null, unlike the
                // SocketTimeoutException case in onFailure.
                408 -> {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(null)
                            )
                        )
                    )
                }

                else -> {
                    // Read once into a string because the body stream is one-shot; the same text
                    // feeds ServerError or InvalidResponse.
                    val errorBody = response.errorBody()?.string()

                    var json: JsonElement? = null
                    // Any exception from parsing or reading "message" is recorded to Crashlytics
                    // and gives a null message. For example, a 404 with body [1] parses but is not
                    // an object, so json is reset and the response ends as InvalidResponse with
                    // null json and message.
                    val errorMessage = try {
                        json = JsonParser.parseString(errorBody)
                        json?.asJsonObject?.get("message")?.asString
                    } catch (ex: Throwable) {
                        Firebase.crashlytics.recordException(ex)
                        json = null
                        null
                    }

                    when {
                        // Tested first, so a 5xx stays a ServerError whatever its message says.
                        statusCode in 500..599 -> callback(
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    errorBody, errorMessage
                                )
                            )
                        )

                        // Case-insensitive prefix match: any message starting with the
                        // UNAUTHORIZED text is treated like status 401.
                        errorMessage?.uppercase()
                            ?.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) == true -> {
                            callback(Result.failure(AuthenticationError.Unauthorized))
                        }

                        errorMessage != null -> {
                            val fetchExercisesError = when {
                                // Only the message is uppercased, so a match needs the rawValue
                                // itself to be uppercase; a message matching none of the three
                                // gives null.
                                errorMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                errorMessage.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                errorMessage.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                else -> null
                            }

                            if (fetchExercisesError != null) {
                                callback(Result.failure(fetchExercisesError))
                            } else {
                                // A readable but unrecognised message still becomes
                                // InvalidResponse with the status, raw body, JSON and message.
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode, errorBody, json, errorMessage
                                        )
                                    )
                                )
                            }
                        }

                        else -> {
                            callback(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode, errorBody, json, errorMessage
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        // Only these two exception types get specific connection failures; any other throwable is
        // wrapped as Failure.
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
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            }

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
