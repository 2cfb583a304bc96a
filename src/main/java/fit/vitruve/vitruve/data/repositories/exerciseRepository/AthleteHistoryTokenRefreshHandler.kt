/*
 * Continues an athlete training-history request once a token refresh attempt has finished. If the
 * refresh succeeded, it registers the new token as the FirebaseToken singleton and builds a fresh
 * request with it. It then checks device connectivity, then backend availability, and enqueues the
 * request, turning the Retrofit response or transport failure into a Result for the caller. If the
 * refresh failed, it hands back the error given at construction. The rebuilt call is written into
 * the shared holder, so code holding that reference sees the retry in place of the earlier call.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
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
 * Invoked with the refresh result. callback receives the outcome, callHolder is a mutable
 * reference shared with the caller that receives the retry call, error is what gets reported if
 * the refresh failed, and repository supplies exerciseServiceDataSource for building the retry.
 */
class AthleteHistoryTokenRefreshHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(refreshResult: Result<String>) {
        // Only a successful refresh takes this branch. A failed Result skips it and is handled by
        // the exceptionOrNull check below, so the two blocks never both run for one invocation.
        if (refreshResult.isSuccess) {
            try {
                // Cannot throw here because isSuccess was already checked; it only unwraps the
                // refreshed token string.
                val newToken = refreshResult.getOrThrow()

                // Registers a factory that yields a FirebaseToken wrapping the refreshed string;
                // this happens before the retry is built.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(
                        newToken
                    )
                }

                // The retry is built here but not sent; its authorization argument is the new
                // token formatted through BearerToken.
                val retryCall = repository.exerciseServiceDataSource
                    .athleteExercisesForTrainingHistory(BearerToken(newToken).toString())
                // Connectivity is checked before the backend probe. With no network the retry is
                // never enqueued, and the caller gets NetworkUnavailable straight away.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // The backend probe answers through a lambda, and only a true answer leads to
                    // the retry being sent.
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            // Leaves only the lambda, so BackendServerUnreachable is the result
                            // reported and the retry is skipped.
                            return@isAvailable
                        }
                        // The response handling below follows the same mapping as
                        // ExerciseListCallback, giving the same error types for each HTTP code and
                        // transport failure.
                        retryCall.enqueue(object : Callback<List<ExerciseDto>> {
                            override fun onResponse(
                                call: Call<List<ExerciseDto>>,
                                response: Response<List<ExerciseDto>>
                            ) {
                                val retryCallback: (Result<List<ExerciseDto>>) -> Unit = callback
                                // The status comes from the raw OkHttp response, and the body is
                                // taken only for successful responses, so a non-2xx never produces
                                // data.
                                val responseCode = response.raw().code
                                val body = if (response.isSuccessful) response.body() else null
                                when {
                                    // Only applies when the expected response type is Unit
                                    List::class == Unit::class && responseCode in 200..299 -> {
                                        retryCallback(Result.success(Unit as List<ExerciseDto>))
                                    }
                                    // A 2xx with a null body does not match here and falls through
                                    // to the later branches.
                                    body != null && responseCode in 200..299 -> {
                                        retryCallback(Result.success(body))
                                    }
                                    // 401 maps to Unauthorized before any error body is read.
                                    responseCode == 401 -> {
                                        retryCallback(Result.failure(AuthenticationError.Unauthorized))
                                    }
                                    // 408 is a timeout reported by the server, so there is no
                                    // throwable to attach and Timeout gets null.
                                    responseCode == 408 -> {
                                        retryCallback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                    }
                                    else -> {
                                        // string() consumes the OkHttp error body, so it is read
                                        // once and the same text is reused for parsing and for the
                                        // error values.
                                        val errorRawString = response.errorBody()?.string()
                                        var jsonElement: JsonElement? = null
                                        var errorMessage: String? = null
                                        try {
                                            // Parsing is best effort. If the text is not JSON, or
                                            // is JSON but not an object (for example an array,
                                            // where asJsonObject throws), the exception goes to
                                            // Crashlytics, jsonElement ends up null and
                                            // errorMessage stays null.
                                            jsonElement = JsonParser.parseString(errorRawString)
                                            errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                                        } catch (exception: Throwable) {
                                            Firebase.crashlytics.recordException(exception)
                                            jsonElement = null
                                        }

                                        // Any 5xx becomes ServerError whatever the message. For
                                        // example, a 502 with {"message":"boom"} gives
                                        // ServerError(raw text, "boom").
                                        when (responseCode) {
                                            in 500..599 -> {
                                                retryCallback(
                                                    Result.failure(
                                                        NetworkServiceError.ServerError(
                                                            errorRawString,
                                                            errorMessage
                                                        )
                                                    )
                                                )
                                            }
                                            else -> {
                                                // With no readable message field, for example a 404
                                                // whose body is {}, the code, raw text and parsed
                                                // element are returned together as InvalidResponse.
                                                if (errorMessage == null) {
                                                    retryCallback(
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                responseCode,
                                                                errorRawString,
                                                                jsonElement,
                                                                null
                                                            )
                                                        )
                                                    )
                                                } else {
                                                    // Known server messages map to typed errors. The
                                                    // unauthorized check is a case-insensitive prefix
                                                    // match. The other three compare the upper-cased
                                                    // message with rawValue as it is, so they match only
                                                    // when rawValue equals that upper-cased text.
                                                    val specialError = when {
                                                        errorMessage.uppercase()
                                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                            AuthenticationError.Unauthorized
                                                        }
                                                        errorMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                            FetchExercisesError.NotEnoughPermissions()
                                                        }
                                                        errorMessage.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> {
                                                            FetchExercisesError.UserMustBeAthlete()
                                                        }
                                                        errorMessage.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> {
                                                            FetchExercisesError.ErrorCreatingExercise()
                                                        }
                                                        else -> {
                                                            null
                                                        }
                                                    }
                                                    // An unrecognised message still travels with the
                                                    // code and raw text inside InvalidResponse.
                                                    if (specialError != null) {
                                                        retryCallback(Result.failure(specialError))
                                                    } else {
                                                        retryCallback(
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    responseCode,
                                                                    errorRawString,
                                                                    jsonElement,
                                                                    errorMessage
                                                                )
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Reached when there is no HTTP response at all. Host lookup failures
                            // and socket timeouts get their own ConnectionFailure kinds carrying
                            // the exception, and anything else is wrapped as Failure.
                            override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
                                val retryCallback: (Result<List<ExerciseDto>>) -> Unit = callback
                                when (t) {
                                    is UnknownHostException -> {
                                        retryCallback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )
                                    }
                                    is SocketTimeoutException -> {
                                        retryCallback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t)
                                                )
                                            )
                                        )
                                    }
                                    else -> {
                                        retryCallback(
                                            Result.failure(
                                                NetworkServiceError.Failure(t)
                                            )
                                        )
                                    }
                                }
                            }
                        })
                    }
                }
                // Stored after the availability check has been started, whichever branch that
                // check takes, so the holder refers to the retry call even when it was never
                // enqueued.
                callHolder.element = retryCall
            } catch (newTokenError: Throwable) {
                // Any exception thrown while setting up the retry reaches the caller as Failure
                // and is then recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(newTokenError)))
                Firebase.crashlytics.recordException(newTokenError)
            }
        }
        // A failed refresh is logged, and the caller receives the error given at construction
        // rather than the refresh exception, because no retry can be made without a new token.
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
