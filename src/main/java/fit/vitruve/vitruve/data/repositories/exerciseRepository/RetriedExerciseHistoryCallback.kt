/*
 * Maps the outcome of a repeated exercise history request to a Result for one callback, with the
 * same status and message rules as ExerciseHistoryCallback. onResponse passes the list through on
 * a 2xx with a body and otherwise builds a typed failure. It derives 401 and 408 from the status,
 * and the rest from the status plus the "message" field of a JSON error body. onFailure classifies
 * transport exceptions, and each branch finishes with a single callback call.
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

class RetriedExerciseHistoryCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit
) : Callback<List<ExerciseDto>> {

    override fun onResponse(
        call: Call<List<ExerciseDto>>,
        response: Response<List<ExerciseDto>>
    ) {
        // The status comes from the raw OkHttp response. The body is read only when Retrofit marks
        // the response successful, because an error status has no parsed body.
        val statusCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        // Effectively a 2xx status with a non-null body; the cast cannot fail because body has
        // already been checked for null.
        if ((List::class == Unit::class && statusCode in 200..299) || (body != null && statusCode in 200..299)) {
            callback(Result.success(body as List<ExerciseDto>))
        } else {
            when (statusCode) {
                // Both a 401 and a message beginning with UNAUTHORIZED below produce the same
                // AuthenticationError.Unauthorized.
                401 -> {
                    callback(Result.failure(AuthenticationError.Unauthorized))
                }

                // A status-based timeout, so no throwable is attached.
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
                    // Kept as raw text so ServerError and InvalidResponse can carry it even when
                    // it is not JSON.
                    val errorBody = response.errorBody()?.string()

                    var json: JsonElement? = null
                    // For example, a 400 with body {"message":"x"} yields that object as json and
                    // "x" as the message, which then goes through the checks below. A body that is
                    // not a JSON object throws here, is logged to Crashlytics, and leaves both
                    // json and message null.
                    val errorMessage = try {
                        json = JsonParser.parseString(errorBody)
                        json?.asJsonObject?.get("message")?.asString
                    } catch (ex: Throwable) {
                        Firebase.crashlytics.recordException(ex)
                        json = null
                        null
                    }


                    when {
                        // Server errors are decided before any message test and carry the raw body
                        // and whatever message was found.
                        statusCode in 500..599 -> {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ServerError(
                                        errorBody,
                                        errorMessage
                                    )
                                )
                            )
                        }

                        // Compares uppercased forms with startsWith, so casing and any text after
                        // the UNAUTHORIZED value do not matter.
                        errorMessage?.uppercase()
                            ?.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) == true -> {
                            callback(Result.failure(AuthenticationError.Unauthorized))
                        }

                        errorMessage != null -> {
                            val fetchExercisesError =
                                when {
                                    // Compares the uppercased message exactly with rawValue as
                                    // stored, so only an uppercase rawValue can match.
                                    errorMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue
                                    -> {
                                        FetchExercisesError.NotEnoughPermissions()
                                    }

                                    errorMessage.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue
                                    -> {
                                        FetchExercisesError.UserMustBeAthlete()
                                    }

                                    errorMessage.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue
                                    -> {
                                        FetchExercisesError.ErrorCreatingExercise()
                                    }

                                    else -> null
                                }
                            // Null here means a message that none of the three known errors
                            // matched, which is reported as InvalidResponse.
                            if (fetchExercisesError != null) {
                                callback(Result.failure(fetchExercisesError))
                            } else {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            statusCode,
                                            errorBody,
                                            json,
                                            errorMessage
                                        )
                                    )
                                )
                            }
                        }

                        else -> callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    errorBody,
                                    json,
                                    errorMessage
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    override fun onFailure(
        call: Call<List<ExerciseDto>>,
        t: Throwable
    ) {
        // UnknownHostException becomes CannotResolveHost and SocketTimeoutException becomes
        // Timeout, both keeping the exception; anything else is a generic Failure.
        when (t) {
            is UnknownHostException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost
                                (t)
                        )
                    )
                )
            }

            is SocketTimeoutException -> {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout
                                (t)
                        )
                    )
                )
            }

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
