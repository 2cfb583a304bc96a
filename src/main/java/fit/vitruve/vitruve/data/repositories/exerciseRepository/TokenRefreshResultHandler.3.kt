/*
 * Completes the exercise templates fetch after a token refresh and turns each outcome into a
 * Result for the callback. When the refresh succeeds, it registers a provider for the new token
 * and builds a templates call with a bearer header from that token. It enqueues the call once the
 * network and backend availability checks pass, and keeps the call in callRef. The inline Retrofit
 * callback maps 2xx bodies to success and maps status codes and the JSON error message to typed
 * errors, while transport failures are mapped by exception type. When the refresh fails, the error
 * supplied at construction is passed on instead.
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
import java.util.Locale
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class TokenRefreshResultHandler(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // ExercisesTemplatesTokenResultProvider returns FirebaseToken(newToken) on each
                // call, so after this point FirebaseToken lookups through the injector yield the
                // refreshed token.
                registerSingleton(FirebaseToken::class, ExercisesTemplatesTokenResultProvider(newToken))

                // The header is built from newToken, the same token that goes into the registered
                // provider.
                val call = repository.exerciseServiceDataSource.exercisesTemplates(BearerToken(newToken).toString())

                // With no network the call is built and stored in callRef but never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable { ok ->
                        if (!ok) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        call.enqueue(object : Callback<List<ExerciseTemplateDto>> {
                            override fun onResponse(call: Call<List<ExerciseTemplateDto>>, response: Response<List<ExerciseTemplateDto>>) {
                                // The code is read from the raw OkHttp response, and all branches
                                // below decide on it.
                                val code = response.raw().code
                                // The body is read only for successful responses. For an error
                                // response, the content comes from errorBody further down.
                                val body = if (response.isSuccessful) {
                                    response.body()
                                } else {
                                    null
                                }

                                // Unit-typed requests succeed without a body
                                if (List::class == Unit::class && (code in 200..299)) {
                                    @Suppress("UNCHECKED_CAST")
                                    callback(Result.success(Unit as List<ExerciseTemplateDto>))
                                } else if (body != null && (code in 200..299)) {
                                    callback(Result.success(body))
                                } else {
                                    // A 408 maps to Timeout(null) because there is no exception to
                                    // attach. A 401 maps to Unauthorized without reading the body.
                                    val err = if (code == 408) {
                                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                    } else if (code == 401) {
                                        AuthenticationError.Unauthorized

                                    } else {
                                        var errorObject: JsonElement? = null
                                        var message: String? = null

                                        // errorBody().string() consumes the stream, so the body is
                                        // read once here and reused both for parsing and for the
                                        // error fields.
                                        val errorMessage: String? = response.errorBody()?.string()
                                        try {
                                            // A body that is not a JSON object, or whose message
                                            // is not a primitive, throws here. A missing message
                                            // key just leaves message null.
                                            errorObject = JsonParser.parseString(errorMessage)
                                            message = errorObject?.asJsonObject?.get("message")?.asString
                                        } catch (t: Throwable) {
                                            // On a parse failure both values are cleared, so the
                                            // code decides from the status code and the raw text
                                            // alone.
                                            Firebase.crashlytics.recordException(t)
                                            errorObject = null
                                            message = null
                                        }

                                        // A 5xx always becomes ServerError, even when a message
                                        // was parsed. For example, a 503 with a JSON message is
                                        // passed on with that message, not matched against the
                                        // known messages.
                                        if (code in 500..599) {
                                            NetworkServiceError.ServerError(
                                                errorBody = errorMessage,
                                                message = message
                                            )
                                        } else if (message == null) {
                                            // For example, a 404 with a plain-text body lands
                                            // here: errorObject and message are null, and the raw
                                            // text is kept in errorMessage.
                                            NetworkServiceError.InvalidResponse(
                                                httpCode = code,
                                                errorMessage = errorMessage,
                                                errorObject = errorObject,
                                                message = null
                                            )
                                        } else if (message.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                Locale.ROOT))
                                        ) {
                                            // The comparison is a case-insensitive prefix match,
                                            // so a message that starts with the known unauthorized
                                            // text but carries more after it still maps here.
                                            AuthenticationError.Unauthorized
                                        } else {
                                            // The whole upper-cased message is compared exactly,
                                            // with no prefix matching. An unmatched message gives
                                            // null here and falls through to InvalidResponse
                                            // below.
                                            val err = when (message.uppercase(Locale.ROOT)) {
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
                                                    null
                                                }
                                            }

                                            // A matched error is delivered immediately and returns
                                            // from onResponse, skipping the shared callback at the
                                            // end. This err shadows the outer one.
                                            if (err != null) {
                                                callback(Result.failure(err))
                                                return
                                            }

                                            NetworkServiceError.InvalidResponse(
                                                httpCode = code,
                                                errorMessage = errorMessage,
                                                errorObject = errorObject,
                                                message = message
                                            )
                                        }
                                    }
                                    // This is the single delivery point for the error branches
                                    // that did not return early.
                                    callback(Result.failure(err))
                                }
                            }

                            // Called when no HTTP response arrived at all, so only the exception
                            // type is available to classify the failure.
                            override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) {
                                // An unresolved host and a socket timeout get their own
                                // ConnectionFailure cases, carrying the exception. Any other
                                // throwable becomes a generic Failure.
                                if (t is UnknownHostException) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                } else if (t is SocketTimeoutException) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))

                                } else {
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }

                // callRef is set whether or not the call ends up enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // An exception during registration, call building or the checks is reported as
                // Failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // The constructor's error is passed on, not the refresh exception, so the caller sees the
        // failure that triggered the refresh.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
