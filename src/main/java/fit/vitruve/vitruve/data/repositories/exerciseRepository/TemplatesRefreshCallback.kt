/*
 * Continues a template fetch after a token refresh has finished. With a new token, it stores the
 * token, builds the templates request with that bearer value, checks the device network and then
 * backend availability, and only then enqueues the request. The response or transport failure is
 * mapped to one Result for callback, and the created call is kept in callRef. If the refresh
 * itself failed, the error that first prompted it is reported instead.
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
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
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
 * error is the failure that triggered the refresh; it is delivered only when the refresh itself
 * fails.
 */
class TemplatesRefreshCallback(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // A Result is either success or failure, so exactly one of this block and the block at the
        // end runs per invocation.
        result.onSuccess { t ->
            try {
                // This happens before any network check, so the new token is registered even when
                // the request is never sent.
                registerSingleton(FirebaseToken::class) { FirebaseToken(t) }
                // Creating the call sends nothing; the request leaves only at enqueue below, and
                // this call is the value the try block yields.
                val templatesCall =
                    repository.exerciseServiceDataSource.exercisesTemplates(BearerToken(t).toString())
                // The local network check comes first; when it fails, the backend check is skipped
                // and NetworkUnavailable is reported.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else getInjected(AvailabilityRepository::class).isAvailable({
                    // A false availability answer reports BackendServerUnreachable and leaves the
                    // call unsent.
                    if (!it) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            )
                        )
                        return@isAvailable
                    }
                    templatesCall.enqueue(object : Callback<List<ExerciseTemplateDto>> {
                        override fun onResponse(
                            call: Call<List<ExerciseTemplateDto>>,
                            response: Response<List<ExerciseTemplateDto>>
                        ) {
                            // The raw HTTP status decides the outcome. The body is read only for
                            // successful responses, so a 2xx reply with a null body falls through
                            // to the mapping by code.
                            val code = response.raw().code
                            val data = if (response.isSuccessful) response.body() else null
                            callback(
                                // Only holds when the expected body type is Unit
                                if (List::class == Unit::class && code in 200..299)
                                    Result.success(Unit as List<ExerciseTemplateDto>)
                                else if (data != null && code in 200..299)
                                    Result.success(data)
                                else {
                                    // 401 and 408 are mapped from the status alone, without
                                    // reading the error body. 408 gets a Timeout with no cause
                                    // because no exception exists here.
                                    when (code) {
                                        401 -> Result.failure(AuthenticationError.Unauthorized)
                                        408 -> Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(
                                                    null
                                                )
                                            )
                                        )

                                        else -> {
                                            // The error body is read once as a string, then parsed
                                            // as a JSON object whose optional message field
                                            // carries the reason.
                                            val errorBody = response.errorBody()?.string()
                                            var jsonObject: JsonElement? = null
                                            var message: String? = null
                                            // Any parse problem (the body is not JSON, not an
                                            // object, or its message is not a string) is recorded
                                            // to Crashlytics. It leaves jsonObject and message
                                            // null, so mapping continues with the raw body only.
                                            try {
                                                jsonObject = JsonParser.parseString(errorBody)
                                                message = jsonObject.asJsonObject
                                                    .get("message")?.asString
                                            } catch (throwable: Throwable) {
                                                Firebase.crashlytics.recordException(throwable)
                                                jsonObject = null
                                                message = null
                                            }

                                            // Every 5xx maps to ServerError, whatever the message.
                                            // Example: a 503 with a plain-text body fails parsing
                                            // and yields ServerError(body, null).
                                            if (code in 500..599)
                                                Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        errorBody,
                                                        message
                                                    )
                                                )
                                            else message?.let { messageValue ->
                                                if (!messageValue.uppercase()
                                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                                ) {
                                                    // The uppercased message is matched exactly against
                                                    // the known raw values, each of which selects its
                                                    // own FetchExercisesError.
                                                    val error = when (messageValue.uppercase()) {
                                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                            FetchExercisesError.NotEnoughPermissions()
                                                        }

                                                        ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> {
                                                            FetchExercisesError.UserMustBeAthlete()
                                                        }

                                                        ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> {
                                                            FetchExercisesError.ErrorCreatingExercise()
                                                        }

                                                        else -> {
                                                            // Unrecognised messages keep the code, raw body,
                                                            // parsed JSON and message in InvalidResponse;
                                                            // return@let leaves only the let lambda, not
                                                            // onResponse.
                                                            return@let Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    code,
                                                                    errorBody,
                                                                    jsonObject,
                                                                    message
                                                                )
                                                            )
                                                        }
                                                    }
                                                    return@let Result.failure(error)
                                                }
                                                // Reached for messages that start with the
                                                // UNAUTHORIZED value, compared case-insensitively.
                                                // If message is null, for example a 404 whose body
                                                // is {}, the let is skipped and the elvis that
                                                // follows yields InvalidResponse(404, body, {},
                                                // null).
                                                return@let Result.failure(
                                                    AuthenticationError.Unauthorized
                                                )
                                            } ?: Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    code,
                                                    errorBody,
                                                    jsonObject,
                                                    null
                                                )
                                            )
                                        }
                                    }
                                }
                            )
                        }

                        // Transport failures are split by exception type: UnknownHostException
                        // becomes CannotResolveHost, SocketTimeoutException becomes a Timeout
                        // carrying the exception, and anything else becomes a generic Failure.
                        override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) {
                            if (t is UnknownHostException) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(
                                                t
                                            )
                                        )
                                    )
                                )
                                return
                            }

                            if (t is SocketTimeoutException) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(
                                                t
                                            )
                                        )
                                    )
                                )
                                return
                            }

                            callback(Result.failure(NetworkServiceError.Failure(t)))
                        }
                    })
                })

                // Yielding the call lets it be stored in callRef. It is stored even when a network
                // or availability check later stops it from being sent.
                templatesCall
            } catch (e: Throwable) {
                // An exception while building or dispatching the request is reported as Failure
                // and recorded. Yielding null skips the update below, so callRef keeps whatever
                // call it held before.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
                null
            }?.let {
                callRef.element = it
                it
            }
        }
        // The refresh's own exception is only logged; callback receives the original error, so the
        // caller sees why the first request failed.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
