/*
 * Retries a muscles request after a token refresh: an instance is the function that receives the
 * refresh result. On success it registers the new JWT as the FirebaseToken singleton and builds a
 * fresh muscles call with it. It checks device connectivity, then asynchronously asks
 * AvailabilityRepository, and enqueues the call only if both pass. Each HTTP outcome or transport
 * exception becomes a Result for the callback. The new call is written into the shared callHolder,
 * so whoever holds the same Ref sees the retried call; a failed refresh reports the error given at
 * construction.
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
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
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

class MusclesTokenRefreshHandler(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String  // Bearer token
): (Result<String>) -> Unit {
    /**
     * The success and failure branches are mutually exclusive because a Result is either success
     * or failure.
     */
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            try {
                val jwt = tokenResult.getOrThrow()
                // Registering before building the call means later lookups of FirebaseToken return
                // the refreshed JWT, not the stale one.
                registerSingleton(FirebaseToken::class) { FirebaseToken(jwt) }

                // Retry using the repository's service
                val newCall = repository.exerciseServiceDataSource.muscles(
                    BearerToken(jwt).toString()
                )

                // When offline, the call is built but never enqueued, yet it is still stored in
                // callHolder below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // This check is asynchronous, so its lambda usually runs after callHolder has
                    // already been set.
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            ))
                            return@isAvailable
                        }

                        newCall.enqueue(object : Callback<List<ExerciseMuscle>> {
                            override fun onResponse(call: Call<List<ExerciseMuscle>>, response: Response<List<ExerciseMuscle>>) {
                                // The raw status code drives every branch below, for successful
                                // and error responses alike.
                                val responseCode = response.raw().code
                                // The body is read only for responses Retrofit counts as
                                // successful; a 2xx reply with a null body skips the success
                                // branch and reaches the error parsing.
                                val bodyOrNull = if (response.isSuccessful) response.body() else null

                                when {
                                    List::class == Unit::class && responseCode in 200..299 ->
                                        callback(Result.success(Unit as List<ExerciseMuscle>))

                                    bodyOrNull != null && responseCode in 200..299 ->
                                        callback(Result.success(bodyOrNull))

                                    // A 401 maps straight to Unauthorized without reading the
                                    // error body.
                                    responseCode == 401 ->
                                        callback(Result.failure(AuthenticationError.Unauthorized))

                                    // A 408 has no exception to attach, so the Timeout cause is
                                    // null.
                                    responseCode == 408 ->
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))

                                    else -> {
                                        // Parse error response for useful data
                                        val errorBody = response.errorBody()?.string()
                                        // Declared outside the try so the catch can reset it and
                                        // both later branches can pass it on.
                                        var errorJson: JsonElement? = null
                                        // Only a top-level string field named "message" counts. If
                                        // the field is absent, message is null without an
                                        // exception. A non-object body or a non-string field
                                        // throws and is handled below.
                                        val message: String? = try {
                                            errorJson = JsonParser.parseString(errorBody)
                                            errorJson?.asJsonObject
                                                ?.get("message")
                                                ?.asString
                                        } catch (e: Throwable) {
                                            // Parse failures are recorded but do not stop
                                            // classification; both values fall back to null.
                                            Firebase.crashlytics.recordException(e)
                                            errorJson = null
                                            null
                                        }

                                        when {
                                            // Any 5xx becomes ServerError whatever its message.
                                            // For example, a 503 whose message starts with the
                                            // unauthorized text is still a server error.
                                            responseCode in 500..599 -> {
                                                callback(Result.failure(NetworkServiceError.ServerError(errorBody, message)))
                                            }

                                            // Other codes without a readable message yield
                                            // InvalidResponse with the raw body and any JSON that
                                            // parsed.
                                            message == null -> {
                                                callback(Result.failure(NetworkServiceError.InvalidResponse(
                                                    statusCode = responseCode,
                                                    body = errorBody,
                                                    json = errorJson,
                                                    message = null
                                                )))
                                            }

                                            else -> {
                                                // Both sides are uppercased, so the prefix match
                                                // ignores case. For example, a 403 whose message
                                                // begins with the UNAUTHORIZED raw value in
                                                // lowercase still maps to Unauthorized.
                                                val normalizedMessage = message.uppercase()
                                                val expectedMessage = ErrorMessage.UNAUTHORIZED.rawValue.uppercase()

                                                when {
                                                    normalizedMessage.startsWith(expectedMessage) -> {
                                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                                    }
                                                    else -> {
                                                        val errorType = message.uppercase()
                                                        // The message is passed in its original case, not
                                                        // the uppercased form.
                                                        callback(Result.failure(NetworkServiceError.InvalidResponse(
                                                            statusCode = responseCode,
                                                            body = errorBody,
                                                            json = errorJson,
                                                            message = message
                                                        )))
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Transport failures are classified by exception type: a host that
                            // cannot be resolved becomes CannotResolveHost and a socket timeout
                            // becomes Timeout. Both keep the exception, and anything else becomes
                            // a generic Failure.
                            override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) {
                                val error = when (t) {
                                    is UnknownHostException ->
                                        NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))

                                    is SocketTimeoutException ->
                                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))

                                    else ->
                                        NetworkServiceError.Failure(t)
                                }

                                callback(Result.failure(error))
                            }
                        })
                    }
                }
                // Stored whether the call was enqueued or not, so the holder always ends up
                // pointing at the newest call.
                callHolder.element = newCall

            } catch (e: Throwable) {
                // Any exception thrown while building the call or starting the checks is reported
                // as a Failure. The callback runs before the Crashlytics recording.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // On a failed refresh, the callback gets the error passed at construction. The refresh
        // exception itself is only logged with a fixed message.
        tokenResult.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
