/*
 * Runs a prepared exercise-list call once connectivity is known and turns every outcome into a
 * single Result for the callback. When offline it fails at once without sending the call.
 * Otherwise it enqueues the call and maps the reply: a 2xx reply with a body succeeds, 401 and 408
 * map straight to auth and timeout errors, and other codes are classified from a "message" field
 * in the JSON error body. Transport failures are split into host, timeout and generic errors, and
 * nothing here triggers a token refresh.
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

internal class AthleteExercisesForTrainingHistoryHandler  (
    private val callback: (Result<List<ExerciseDto>>) -> (Unit),
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> (Unit) {
    override fun invoke(isConnected: Boolean) {
        // Offline means the call is never enqueued, so onResponse and onFailure do not run for it.
        if (!isConnected) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
        } else {
            call.enqueue(object : Callback<List<ExerciseDto>> {
                override fun onResponse(
                    call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>
                ) {
                    val statusCode = response.raw().code
                    // response.body() is only read for a successful reply, so every error reply
                    // leaves this null.
                    val successResponse = if (response.isSuccessful) response.body() else null

                    val result: Result<List<ExerciseDto>> = when {
                        List::class == Unit::class && statusCode in 200..299 -> Result.success(Unit as List<ExerciseDto>)
                        // A 2xx reply with an empty body also takes this branch and, since it is
                        // neither 401 nor 408, is classified through the error-body path below.
                        successResponse == null || statusCode !in 200..299 -> {
                            when (statusCode) {
                                // A 401 is decided by status code alone, without reading the error
                                // body.
                                401 -> Result.failure(AuthenticationError.Unauthorized)
                                // An HTTP 408 becomes the same Timeout as a socket timeout, but
                                // with no cause attached.
                                408 -> Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(null)
                                    )
                                )
                                else -> {
                                    val errorBody = response.errorBody()
                                    // The error body can be read only once, so this string is
                                    // reused for parsing and for every error built below.
                                    val errorResponse = errorBody?.string()
                                    var json: JsonElement? = null
                                    var message: String? = null
                                    // A body that is not JSON, not an object, or whose message is
                                    // not a string lands in the catch; json is then reset to null,
                                    // and message stays null unless it was already assigned.
                                    try {
                                        json = JsonParser.parseString(errorResponse)
                                        message = json?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        json = null
                                    }

                                    when {
                                        // Server errors are checked first, so any 5xx keeps its
                                        // raw body and message whatever the message says.
                                        statusCode in 500..599 -> Result.failure(
                                            NetworkServiceError.ServerError(
                                                errorResponse,
                                                message
                                            )
                                        )
                                        // A non-5xx reply with no readable message is reported
                                        // with its code, raw body and parsed JSON.
                                        message == null -> Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                statusCode,
                                                errorResponse,
                                                json,
                                                null
                                            )
                                        )
                                        // This is a case-insensitive prefix match, so a 403 whose
                                        // message begins with the unauthorized text also becomes
                                        // Unauthorized.
                                        message.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(AuthenticationError.Unauthorized)
                                        else -> {
                                            // The uppercased message is compared with each raw
                                            // value exactly as stored.
                                            val fetchError: FetchExercisesError? = when (message.uppercase()) {
                                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                                ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                                ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                                else -> null
                                            }
                                            if (fetchError != null) {
                                                Result.failure(fetchError)
                                            } else {
                                                // An unrecognised message is kept in the
                                                // InvalidResponse so the caller still sees the
                                                // server's text.
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorResponse,
                                                        json,
                                                        message
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                            Result.success(successResponse)
                        }
                    }
                    // Each response reaches callback exactly once, with the result from one of the
                    // branches above.
                    callback(result)
                }

                // Failures with no HTTP reply are mapped by exception type: an unknown host or a
                // socket timeout keeps its exception as the cause, and anything else is wrapped in
                // a generic Failure.
                override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
                    when (t) {
                        is UnknownHostException -> callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.CannotResolveHost(
                                        t
                                    )
                                )
                            )
                        )
                        is SocketTimeoutException -> callback(Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(
                                    t
                                )
                            )
                        )
                        )
                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                    }
                }

            })
        }
    }
}
