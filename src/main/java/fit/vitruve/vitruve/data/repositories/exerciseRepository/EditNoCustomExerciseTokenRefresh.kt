/*
 * Retries an edit of a non-custom exercise once a token refresh has finished, and is invoked with
 * the outcome of that refresh. On a failed refresh it reports the original error. On success it
 * registers the new token, rebuilds the edit request with it, checks device connectivity and then
 * backend availability, and only then enqueues the Retrofit call. The response is mapped onto
 * Result<ExerciseDto>, turning HTTP codes and server messages into typed errors. Outcomes go to
 * callback, and the built call is written into callRef, which is shared with the caller.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callback receives the final result, and error is the failure that led to the refresh, reported
 * again if the refresh fails; the instance serves as the refresh's completion handler.
 */
internal class EditNoCustomExerciseTokenRefresh(private val callback: (Result<ExerciseDto>) -> Unit, private val callRef: Ref.ObjectRef<Call<ExerciseDto>>, private val error: Throwable, private val repository: DefaultExerciseRepository, private val token: String, private val exerciseId: String, private val updateNoCustomExerciseDto: UpdateNoCustomExerciseDto) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        val callback = callback
        val callRef = callRef
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // Registers a factory for FirebaseToken holding the refreshed value, so later
                // lookups of FirebaseToken see it rather than the expired one.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenFactory(newToken))
                // Only builds the request, authorised with the new bearer token; nothing is sent
                // until enqueue runs inside the availability check.
                val call = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    updateNoCustomExerciseDto
                )
                // The device check comes first, so with no network the backend availability probe
                // is skipped and a NetworkUnavailable connection error is reported at once.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val connectionFailure = NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable
                    )
                    callback(Result.failure(connectionFailure))
                } else {
                    // Availability is answered asynchronously; when the backend is unreachable the
                    // request is never enqueued.
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (!available) {
                            val connectionFailure =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(connectionFailure))
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<ExerciseDto> {
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>
                            ) {
                                // The code is read from the raw response, so it is available for
                                // both success and error responses.
                                val responseCode = response.raw().code
                                // The body is kept only for successful responses, so a 404 yields
                                // null here even if the server sent content.
                                val responseBody = response.takeIf { it.isSuccessful }?.body()

                                // Unit-typed endpoints succeed on any 2xx code without a body
                                if (ExerciseDto::class == Unit::class && responseCode in 200..299) {
                                    return callback(Result.success(Unit as ExerciseDto))
                                }

                                // A 2xx response without a body also takes this error path,
                                // because a null body cannot be returned as ExerciseDto.
                                if (responseBody == null || responseCode < 200 || responseCode >= 300) {
                                    return callback(
                                        when (responseCode) {
                                            // A 401 maps straight to Unauthorized without reading
                                            // the error body.
                                            401 -> Result.failure(AuthenticationError.Unauthorized)
                                            // A 408 is reported as a timeout with no underlying
                                            // exception attached.
                                            408 -> {
                                                Result.failure(NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(null)))
                                            }
                                            else -> {
                                                val unparsedErrorMessageBody = response.errorBody()?.string()

                                                var errorMessageJsonElement: JsonElement? = null
                                                // Any parse problem, such as a body that is not
                                                // JSON, a JSON array, or a non-string message, is
                                                // sent to Crashlytics and treated as having no
                                                // message.
                                                val errorMessage = try {
                                                    errorMessageJsonElement = JsonParser.parseString(unparsedErrorMessageBody)
                                                    errorMessageJsonElement?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    Firebase.crashlytics.recordException(e)
                                                    // The parsed element is cleared so that a partly
                                                    // successful parse, such as an array, is not passed
                                                    // on in InvalidResponse.
                                                    errorMessageJsonElement = null
                                                    null
                                                }

                                                // For 5xx codes the server-error mapping wins over
                                                // message matching, keeping both the raw body and
                                                // any extracted message.
                                                if (responseCode in 500..599) {
                                                    val error = NetworkServiceError.ServerError(
                                                        unparsedErrorMessageBody,
                                                        errorMessage
                                                    )
                                                    Result.failure(error)
                                                } else if (errorMessage == null) {
                                                    // A non-5xx error with no readable message becomes
                                                    // InvalidResponse carrying the code, the raw body
                                                    // and the parsed element, if any.
                                                    val error = NetworkServiceError.InvalidResponse(
                                                        responseCode,
                                                        unparsedErrorMessageBody,
                                                        errorMessageJsonElement,
                                                        null
                                                    )
                                                    Result.failure(error)
                                                } else {
                                                    // The comparison is a case-insensitive prefix match,
                                                    // so any message that begins with the unauthorized
                                                    // text, whatever follows it, maps to Unauthorized.
                                                    if (errorMessage.uppercase()
                                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                                    ) {
                                                        Result.failure(AuthenticationError.Unauthorized)
                                                    } else {

                                                        // Unlike the prefix check above, these are exact
                                                        // matches of the uppercased message against each
                                                        // rawValue.
                                                        when (errorMessage.uppercase()) {
                                                            ErrorMessage.NO_EXERCISE_DATA.rawValue -> {
                                                                UpdateExercisesError.NoExerciseData()
                                                            }
                                                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                                UpdateExercisesError.NotEnoughPermissions()
                                                            }
                                                            ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                                                UpdateExercisesError.ExerciseNotFound()
                                                            }

                                                            // Create-exercise errors are also recognised on this
                                                            // edit endpoint when the server returns their
                                                            // messages.
                                                            ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                                                                CreateExerciseError.MaxCustomTagsForUser
                                                            }
                                                            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                                                CreateExerciseError.MaxFavoritesCount
                                                            }

                                                            else -> null
                                                        }?.let {
                                                            // A recognised message returns from onResponse here;
                                                            // otherwise execution falls through to an
                                                            // InvalidResponse that still keeps the message.
                                                            return callback(Result.failure(it))
                                                        }

                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                responseCode,
                                                                unparsedErrorMessageBody,
                                                                errorMessageJsonElement,
                                                                errorMessage
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    )
                                }

                                // Reached only with a 2xx code and a non-null body, because every
                                // other case has already returned.
                                callback(Result.success(responseBody))
                            }

                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                // Transport-level failures are sorted by exception type: DNS
                                // failures and socket timeouts become connection errors, and
                                // anything else is wrapped as a generic Failure.
                                val error = when (t) {
                                    is UnknownHostException -> NetworkServiceError.ConnectionError(
                                        ConnectionFailure.CannotResolveHost(t)
                                    )
                                    is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                                        ConnectionFailure.Timeout(t)
                                    )
                                    else -> NetworkServiceError.Failure(t)
                                }

                                callback(Result.failure(error))
                            }
                        })
                    }
                }

                // The call is stored only after the checks have been started, and possibly after a
                // connectivity failure has already been reported, so callRef holds the retried
                // request either way.
                callRef.element = call

            } catch (e: Throwable) {
                // Any exception thrown while registering the token, building the call or starting
                // the checks is reported as a Failure and also logged to Crashlytics.
                val error = NetworkServiceError.Failure(e)
                callback(Result.failure(error))
                Firebase.crashlytics.recordException(e)
            }
        }

        // This is a separate check rather than an else branch, and it reports the error that
        // triggered the refresh, not the refresh's own exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
