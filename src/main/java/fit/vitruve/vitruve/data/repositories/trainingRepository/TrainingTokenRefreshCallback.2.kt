/*
 * Retries a training creation once a token refresh has finished. When the refresh succeeds, the
 * new token is registered as the injected FirebaseToken. A new createTraining call is then built
 * with it and sent only after the network and backend availability checks pass. The HTTP outcome
 * is turned into a Result for the caller's callback: 2xx bodies succeed, while status codes and
 * the server's JSON "message" field map to AuthenticationError, CreateTrainingError or
 * NetworkServiceError values. callRef is pointed at the new call, and if the refresh itself failed
 * the caller gets the original error instead.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import com.google.gson.JsonElement
import com.google.gson.JsonParser

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Used as the completion handler of a token refresh. error is the failure that caused the refresh,
 * and callRef is shared with the caller so it can reach the latest call.
 */
internal class TrainingTokenRefreshCallback(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // runCatching wraps the registration, call construction and scheduling, so an exception
        // thrown while these run is reported through the callback rather than thrown to the
        // refresh code.
        result.onSuccess { newToken ->
            runCatching {
                // Registers the provider before the retry so that later lookups of FirebaseToken
                // get the refreshed value.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))

                // Building the call does not send it; the request goes out only at the enqueue
                // below.
                val moreRecentCall = repository.trainingServiceDataSource.createTraining(
                    bearerToken = BearerToken(value = newToken).toString(),
                    training = training
                )

                // Local connectivity is checked first, so an offline device reports
                // NetworkUnavailable without asking the availability repository.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // A backend reported as unavailable ends here with BackendServerUnreachable,
                    // and the request is never enqueued.
                    getInjected<AvailabilityRepository>().isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        moreRecentCall.enqueue(object : Callback<CreatedTrainingDto> {
                            override fun onResponse(
                                call: Call<CreatedTrainingDto>,
                                response: Response<CreatedTrainingDto>
                            ) {
                                // The status code is read from the raw response, and the body is
                                // taken only for successful responses.
                                val code = response.raw().code
                                val responseBody = if (response.isSuccessful) response.body() else null

                                when {
                                    // Responses without a body are reported as Unit
                                    CreatedTrainingDto::class == Unit::class && code in 200..299 -> {
                                        @Suppress("UNCHECKED_CAST")
                                        callback(Result.success(Unit as CreatedTrainingDto))
                                    }
                                    // A 2xx response with a null body does not count as success
                                    // here and falls through to the checks below.
                                    responseBody != null && code in 200..299 -> {
                                        callback(Result.success(responseBody))
                                    }
                                    // 401 and 408 are mapped from the status alone, without
                                    // reading the error body.
                                    code == 401 -> {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                    }
                                    code == 408 -> {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                    }
                                    else -> {
                                        // The error body is read once into rawError and reused for
                                        // both parsing and the error values.
                                        val rawError = response.errorBody()?.string()
                                        var json: JsonElement? = null
                                        // For example, a body of "[1]" parses to a JSON array, so
                                        // asJsonObject throws. json had already been set, so the
                                        // catch resets it to null and message becomes null.
                                        val message: String? = try {
                                            json = JsonParser.parseString(rawError)
                                            json?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            Firebase.crashlytics.recordException(e)
                                            json = null
                                            null
                                        }

                                        when {
                                            // Any 5xx becomes ServerError even when a message was
                                            // parsed, so the message checks below apply only to
                                            // non-5xx codes.
                                            code in 500..599 -> {
                                                callback(Result.failure(NetworkServiceError.ServerError(rawError, message)))
                                            }
                                            // No usable message means an InvalidResponse with the
                                            // raw body and whatever JSON was parsed.
                                            message == null -> {
                                                callback(Result.failure(NetworkServiceError.InvalidResponse(code, rawError, json, null)))
                                            }
                                            // This is a case-insensitive prefix match, so a
                                            // message such as the UNAUTHORIZED value followed by
                                            // extra detail still maps to Unauthorized.
                                            message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                callback(Result.failure(AuthenticationError.Unauthorized))
                                            }
                                            else -> {
                                                // Only the message is uppercased for the exact
                                                // matches below; the rawValue constants are compared
                                                // as they are, so they match only if they are
                                                // already upper case.
                                                val upperMessage = message.uppercase()
                                                val knownError: Throwable? = when (upperMessage) {
                                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateTrainingError.MissingMandatoryFields
                                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> CreateTrainingError.NotEnoughPermissions
                                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ExerciseNotFound
                                                    ErrorMessage.PARENT_EXERCISE_DELETED.rawValue -> CreateTrainingError.ParentExerciseDeleted
                                                    ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ParentExerciseNotFound
                                                    ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue -> CreateTrainingError.NoValidSubscriptionDateFound
                                                    ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue -> CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                                                    else -> {
                                                        // An invalid field format is matched by substring
                                                        // rather than equality, and the uppercased message
                                                        // is passed along so the field details are kept.
                                                        if (upperMessage.contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue))
                                                            CreateTrainingError.InvalidFieldFormat(upperMessage)
                                                        else
                                                            null
                                                    }
                                                }
                                                // Messages that match no known error keep their
                                                // original casing in the InvalidResponse.
                                                if (knownError != null) {
                                                    callback(Result.failure(knownError))
                                                } else {
                                                    callback(Result.failure(NetworkServiceError.InvalidResponse(code, rawError, json, message)))
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Transport failures are sorted by exception type: DNS failures become
                            // CannotResolveHost, socket timeouts become Timeout carrying the
                            // exception, and anything else is wrapped in Failure.
                            override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                    is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }

                // Set after scheduling, so anyone holding callRef now refers to the retried call.
                callRef.element = moreRecentCall
            }.onFailure {
                // A failure in the synchronous steps is reported to the caller and also recorded
                // in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(it)))
                Firebase.crashlytics.recordException(it)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error that triggered the refresh, not the refresh failure
            // itself.
            callback(Result.failure(error))
        }
    }
}
