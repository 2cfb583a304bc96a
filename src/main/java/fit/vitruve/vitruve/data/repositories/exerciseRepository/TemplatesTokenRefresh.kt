/*
 * Continues an exercise-templates fetch after an access-token refresh. invoke receives the refresh
 * result. On success it registers the new token, builds the templates request with it, checks
 * device connectivity and then backend availability, and only then enqueues the request. The
 * response is mapped with the same code and message rules as RetryTemplatesResponseCallback. A
 * failed check, a thrown exception or a failed refresh is reported through callback as a
 * Result.failure. The created request is written into callRef so its holder can reach it.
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
 * callback receives the final result. callRef is a shared holder that the created Call is written
 * into. error is the failure passed on unchanged if the refresh itself fails. repository supplies
 * exerciseServiceDataSource, which builds the request.
 */
class TemplatesTokenRefresh(val callback: (Result<Any?>) -> Unit, val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>?>, val error: Throwable, val repository: DefaultExerciseRepository, val token: String) : Function1<Result<String>, Unit> {

    /**
     * Exactly one of the two top-level branches runs, because a Result is either a success or
     * holds an exception.
     */
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            val newToken = tokenResult.getOrThrow()

        try {
            // Registers a FirebaseTokenProvider holding newToken under FirebaseToken before the
            // request is built, so the registration reflects the refreshed token, not the stale
            // one.
            registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
            // The request uses the refreshed token, not the one passed in
            val call = repository.exerciseServiceDataSource.exercisesTemplates(
                BearerToken(newToken).toString()
            )
            val networkUtils = NetworkUtils()
            // With no device network, the result is NetworkUnavailable and the backend is never
            // asked.
            if (!networkUtils.isNetworkAvailable()) {
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.NetworkUnavailable
                        )
                    )
                )
            } else {
                // The backend check reports through a lambda. The request is enqueued only when it
                // reports true; otherwise the result is BackendServerUnreachable.
                getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                    if (!isAvailable) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.BackendServerUnreachable
                                )
                            )
                        )
                    } else {
                        // A 2xx with a body succeeds, and 401 and 408 map straight to errors. Any
                        // other response falls through to parsing the error body's "message"
                        // field.
                        call.enqueue(object : Callback<List<ExerciseTemplateDto>> {
                            override fun onResponse(
                                call: Call<List<ExerciseTemplateDto>>,
                                response: Response<List<ExerciseTemplateDto>>
                            ) {
                                val code = response.raw().code
                                // For a 2xx with a null body, errorBody is also null, so the parse
                                // below throws and the result becomes InvalidResponse with a null
                                // message.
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
                                    // A body that is not a JSON object makes the parse throw; that
                                    // is recorded to Crashlytics and leaves message and jsObject
                                    // null. For example, a 404 with the text "Not found" becomes
                                    // InvalidResponse(404, "Not found", null, null).
                                    val message = try {
                                        jsObject = JsonParser.parseString(errorString)
                                        jsObject?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        jsObject = null
                                        null
                                    }


                                    when {
                                        // 5xx is checked before any message rule, so a 500 never
                                        // becomes Unauthorized or a FetchExercisesError.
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

                                        // A case-insensitive prefix match against the UNAUTHORIZED
                                        // raw value maps the message to the same error as an HTTP
                                        // 401.
                                        message.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                            Result.failure(AuthenticationError.Unauthorized)
                                        }

                                        else -> {
                                            // The upper-cased message must equal a raw value
                                            // exactly. If none matches, the message text is kept
                                            // in InvalidResponse.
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
                            // Runs when no HTTP response arrived. Host-resolution failures and
                            // socket timeouts become connection errors carrying the exception;
                            // anything else is wrapped in Failure.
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
                        })
                    }
                }
            }
            // callRef holds the call even on paths where the network or availability check stops
            // it from being enqueued. An exception earlier in the try leaves callRef unchanged.
            callRef.element = call
        } catch (exception: Throwable) {
            // An exception thrown while registering the token, building the request or checking
            // the network is reported as Failure and recorded to Crashlytics.
            callback(Result.failure(NetworkServiceError.Failure(exception)))
            Firebase.crashlytics.recordException(exception)
        }
        }

        // When the refresh fails, its own exception is only implied by this log line. The callback
        // gets the original error that led to the refresh.
        if(tokenResult.exceptionOrNull()!=null){
                Log.e("retrofit","Could not refresh token")
                callback(Result.failure(error))
        }

    }
    }
