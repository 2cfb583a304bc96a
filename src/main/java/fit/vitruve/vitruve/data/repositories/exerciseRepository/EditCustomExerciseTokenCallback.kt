/*
 * Retries an edit of a custom exercise once a token refresh has finished, and reports the outcome
 * through the callback as a Result. When the refresh succeeds, the new token is registered as the
 * FirebaseToken singleton and used to build the edit call. The call is enqueued only after the
 * device reports a network and the AvailabilityRepository reports the backend as reachable.
 * Retrofit responses and transport failures are then mapped to ExerciseDto or to typed errors. The
 * built call is stored in callRef, which is shared with the caller. When the refresh fails, the
 * error handed in at construction is reported instead.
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
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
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
 * Receives the refresh result as a function. The error field holds the failure that led to the
 * refresh, and it is passed on unchanged if the refresh itself fails.
 */
class EditCustomExerciseTokenCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Make the refreshed token available before the request is issued
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                // The call is built before the connectivity checks, so callRef still receives it
                // when those checks fail and it is never enqueued.
                val call: Call<ExerciseDto> = repository.exerciseServiceDataSource.editCustomExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    updateCustomExerciseDto
                )

                // With no network, the request is never sent and the result is NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    // The availability check is asynchronous, so the outcome is delivered later
                    // from its lambda. The call is enqueued only when the backend answers as
                    // available.
                    availabilityRepository.isAvailable { isAvailable ->

                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<ExerciseDto> {
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>
                            ) {
                                // Status decisions use the raw HTTP code, so they do not depend on
                                // whether a body was parsed.
                                val responseCode = response.raw().code
                                // A body is kept only for successful responses. A 2xx response
                                // with a null body therefore still ends up in the error handling
                                // below.
                                val successResponse = if (response.isSuccessful) {
                                    response.body()
                                } else {
                                    null
                                }


                                // Maps an unsuccessful response to the matching error from its "message" field
                                fun handleErrorResponse() {
                                    // The error body is read into a String once and reused for
                                    // both the parse and every error built below.
                                    val errorBody: String? = response.errorBody()?.string()
                                    val (errorJson, message) = try {
                                        // A body that is not valid JSON, or whose "message" is not
                                        // a string, is recorded in Crashlytics, and both errorJson
                                        // and message become null.
                                        val element: JsonElement? = JsonParser.parseString(errorBody)
                                        element to element?.asJsonObject?.get("message")?.asString
                                    } catch (error: Throwable) {
                                        Firebase.crashlytics.recordException(error)
                                        null to null
                                    }

                                    // Any 5xx becomes ServerError, even when the body carries a
                                    // recognised message.
                                    if (responseCode in (500..599)) {
                                        return callback(
                                            Result.failure(
                                                NetworkServiceError.ServerError(
                                                    errorBody,
                                                    message
                                                )
                                            )
                                        )
                                    } else if (message == null) {
                                        // A non-5xx response without a readable message becomes
                                        // InvalidResponse with a null message.
                                        return callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    responseCode,
                                                    errorBody,
                                                    errorJson
                                                , null)
                                            )
                                        )
                                    }

                                    // The unauthorized check is a prefix match that ignores letter
                                    // case. For example, a message that begins with that raw value
                                    // followed by extra detail still maps to Unauthorized. The
                                    // other checks compare the uppercased message for exact
                                    // equality with each raw value as it stands.
                                    val mappedToAuthError =
                                        if (message.uppercase()
                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                        ) {
                                            AuthenticationError.Unauthorized
                                        } else if (message.uppercase() == ErrorMessage.NO_EXERCISE_DATA.rawValue) {
                                            UpdateExercisesError.NoExerciseData()
                                        } else if (message.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue) {
                                            UpdateExercisesError.NotEnoughPermissions()
                                        } else if (message.uppercase() == ErrorMessage.EXERCISE_NOT_FOUND.rawValue) {
                                            UpdateExercisesError.ExerciseNotFound()
                                        } else if (message.uppercase() == ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue) {
                                            CreateExerciseError.MaxCustomTagsForUser
                                        } else if (message.uppercase() == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue) {
                                            CreateExerciseError.MaxFavoritesCount
                                        } else {
                                            // A message that matches none of the known values
                                            // becomes InvalidResponse, which keeps the message
                                            // text.
                                            null
                                        } ?: return callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    responseCode,
                                                    errorBody,
                                                    errorJson,
                                                    message
                                                )
                                            )
                                        )


                                    callback(Result.failure(mappedToAuthError))
                                }

                                // Success needs both a kept body and a 2xx code. Everything else
                                // goes to the status-code handling.
                                val finalResult = if (successResponse != null && responseCode in 200..299) {
                                    Result.success(successResponse)
                                } else {
                                    when (responseCode) {
                                        // A 401 is reported as Unauthorized straight away, without
                                        // reading the error body.
                                        401 -> {
                                            return callback(Result.failure(AuthenticationError.Unauthorized))
                                        }

                                        // A 408 status is reported like a client-side timeout, but
                                        // with no exception attached.
                                        408 -> {
                                            return callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                            )
                                        }

                                        else -> handleErrorResponse()
                                    }
                                    // Every error branch has already invoked the callback.
                                    // Returning here means the callback(finalResult) below only
                                    // ever runs with a success.
                                    return
                                }

                                callback(finalResult)
                            }

                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                // DNS resolution failures and socket timeouts get their own
                                // ConnectionFailure types. Any other throwable is wrapped as a
                                // generic Failure.
                                if (t is UnknownHostException) {
                                    return callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )
                                        )
                                    )
                                } else if (t is SocketTimeoutException) {
                                    return callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )
                                        )
                                    )
                                } else {
                                    return callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }

                        })
                    }
                }

                // This runs as soon as the availability check has been started. The call may
                // therefore be stored before it is enqueued, or without ever being enqueued.
                callRef.element = call
            } catch (error: Throwable) {
                // Any exception thrown while registering the token, building the call or resolving
                // the injected repository is reported as a Failure and recorded in Crashlytics.
                callback(
                    Result.failure(NetworkServiceError.Failure(error))
                )

                Firebase.crashlytics.recordException(error)
            }
        }

        // When the refresh succeeded, getOrElse returns the token and skips this lambda, so the
        // callback is not invoked twice.
        result.getOrElse {
            Log.e("retrofit", "Could not refresh token")
            callback(
                Result.failure(error)
            )
        }
    }

}
