/*
 * Runs once a token refresh finishes and, if it succeeded, repeats the edit of a non-custom
 * exercise with the new token. It registers the refreshed token, builds the Retrofit call, checks
 * that the device has a network and that the backend is available, then enqueues the call. The
 * HTTP response or transport failure is mapped to a Result and passed to callback exactly once per
 * path. If the refresh failed, callback gets the original error instead. The built call is stored
 * in callRef whether or not it is enqueued.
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

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Used as the completion function of a token refresh; error is the failure that triggered the
 * refresh and is reported unchanged when the refresh itself fails.
 */
internal class EditNoCustomExerciseTokenHandler(
    private val callback: (Result<Any>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val dto: UpdateNoCustomExerciseDto
) :
    (Result<String>) -> Unit {
    override fun invoke(refresh: Result<String>) {
        // The success branch and the check at the end are mutually exclusive, since a Result holds
        // either a value or an exception, so callback is reached from only one of them.
        if (refresh.isSuccess) {
            val newIdToken = refresh.getOrThrow()
            try {
                // The refreshed id token is registered before the request is built, so the new
                // FirebaseToken is in place even if a later step fails.
                registerSingleton<FirebaseToken> { FirebaseToken(newIdToken) }

                // The call is only created here; nothing is sent until enqueue runs inside the
                // availability check.
                val call =
                    repository.exerciseServiceDataSource.editNoCustomExercise(
                        BearerToken(newIdToken).toString(),
                        exerciseId,
                        dto
                    )

                val netUtils = NetworkUtils()
                // With no network, the request is never enqueued and callback gets
                // NetworkUnavailable without contacting the backend.
                if (!netUtils.isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(type = ConnectionFailure.NetworkUnavailable)))
                } else {
                val availabilityRepository : AvailabilityRepository = getInjected()
                // The backend reachability check is asynchronous, so the request is only enqueued
                // from inside this callback once it reports true.
                availabilityRepository.isAvailable { isAvailable ->
                    if (!isAvailable) {
                        callback(Result.failure(NetworkServiceError.ConnectionError(type = ConnectionFailure.BackendServerUnreachable)))
						return@isAvailable
                    }

                    call.enqueue(object : Callback<ExerciseDto> {
                        override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
                            val result = run {
                                // The raw status code drives every branch below, not only
                                // isSuccessful.
                                val code = response.raw().code
                                var body: ExerciseDto? = null
                                if (response.isSuccessful) {
                                    body = response.body()
                                }
                                when (ExerciseDto::class as Any) {
                                    Unit::class -> {
                                        if (code in (200..299)) {
                                            return@run Result.success(Unit as ExerciseDto)
                                        }
                                    }
                                }
                                // A 2xx response with a null body is not counted as success; it
                                // falls through to the error mapping below.
                                if (body != null && code in 200..299) {
                                    return@run Result.success(body)
                                } else {
                                    return@run when (code) {
                                        // 401 and 408 are mapped before the error body is read, so
                                        // their body content is ignored.
                                        401 -> {
                                            Result.failure(AuthenticationError.Unauthorized)
                                        }

                                        408 -> {
                                            Result.failure(NetworkServiceError.ConnectionError(type = ConnectionFailure.Timeout(null)))
                                        }

                                        else -> {
                                            var responseBody: String? = null
                                            var message: String? = null
                                            // The parse step is wrapped in a lambda so one try
                                            // block covers both the JSON parse and the extraction
                                            // of the message field.
                                            var parseErrorMessageHandler: (Throwable) -> Unit = {}
                                            var parseErrorMessage: () -> Unit? = {}
                                            var jsonElement: JsonElement? = null

                                            responseBody = response.errorBody()?.string()

                                            parseErrorMessageHandler = {
                                                Firebase.crashlytics.recordException(it)
                                            }

                                            // Parsing fails if the body is not valid JSON, if it
                                            // is not an object, or if message is not a primitive,
                                            // and each case lands in the catch below.
                                            parseErrorMessage = {
                                                jsonElement = JsonParser.parseString(responseBody)

                                                message =
                                                    jsonElement?.asJsonObject?.get("message")?.asString
                                                Unit
                                            }

                                            try {
                                                parseErrorMessage()
                                            } catch (t: Throwable) {
                                                // A failed parse is recorded in Crashlytics instead
                                                // of being rethrown, and the response is still
                                                // turned into a failure Result.
                                                parseErrorMessageHandler(t)
                                                // Both values are reset because a parse can succeed
                                                // partway through. For example, the body [1] parses
                                                // to an array, asJsonObject then throws, and the
                                                // request is reported with a null jsonElement.
                                                jsonElement = null
                                                message = null
                                            }

                                            // 5xx is tested before the message, so a server error
                                            // becomes ServerError even when its message matches a
                                            // known text.
                                            if (code in 500..599) {
                                                Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        responseBody,
                                                        message
                                                    )
                                                )
                                            } else if (message == null) {
                                                // Any other status without a readable message
                                                // becomes InvalidResponse. For example, a 400 with a
                                                // non-JSON body gives InvalidResponse(400, body,
                                                // null).
                                                Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        code,
                                                        responseBody,
                                                        jsonElement
                                                    )
                                                )
                                            } else if (message!!.uppercase()
                                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                            ) {
                                                // The unauthorized match compares prefixes with both
                                                // sides upper-cased, so any casing of the message
                                                // matches.
                                                Result.failure(AuthenticationError.Unauthorized)
                                            } else {
                                                val error = when {
                                                    // Here the upper-cased message is compared for exact
                                                    // equality with each rawValue as stored; the first
                                                    // equal entry picks the error type.
                                                    message!!.uppercase() == ErrorMessage.NO_EXERCISE_DATA.rawValue -> {
                                                        UpdateExercisesError.NoExerciseData()
                                                    }

                                                    message!!.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                        UpdateExercisesError.NotEnoughPermissions()
                                                    }

                                                    message!!.uppercase() == ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                                        UpdateExercisesError.ExerciseNotFound()
                                                    }

                                                    message!!.uppercase() == ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                                                        CreateExerciseError.MaxCustomTagsForUser
                                                    }

                                                    message!!.uppercase() == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                                        CreateExerciseError.MaxFavoritesCount
                                                    }

                                                    else -> null
                                                }

                                                // A message that matches none of the known texts is
                                                // kept in InvalidResponse, together with the code,
                                                // the raw body and the parsed JSON.
                                                return@run if (error == null) {
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            code,
                                                            responseBody,
                                                            jsonElement,
                                                            message
                                                        )
                                                    )
                                                } else {
                                                    Result.failure(error)
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Every path of the run block yields a Result, so each response
                            // reaches callback exactly once.
                            callback(result)
                        }

                        override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                            // Transport failures are split by exception type. Host lookup and
                            // socket timeouts get specific connection types, and any other
                            // exception is wrapped as Failure.
                            val networkError = when (t) {
                                is UnknownHostException ->
                                    NetworkServiceError.ConnectionError(type = ConnectionFailure.CannotResolveHost(t))

                                is SocketTimeoutException ->
                                    NetworkServiceError.ConnectionError(type = ConnectionFailure.Timeout(t))

                                else ->
                                    NetworkServiceError.Failure(t)
                            }

                            callback(Result.failure(networkError))
                        }
                    })
                }
                }

                // This is assigned after the availability check is started, and even when the
                // network check failed, so callRef can hold a call that was never enqueued.
                callRef.element = call
            } catch (t: Throwable) {
                // This catches exceptions thrown synchronously while registering, building or
                // checking. Failures reported later by Retrofit go through onFailure instead.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }

        if (refresh.exceptionOrNull() != null) {
            // On a failed refresh, the refresh exception is only logged, and callback receives the
            // original error the handler was built with.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
