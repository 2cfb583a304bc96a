/*
 * Retries an edit of a non-custom exercise once a token refresh finishes, and reports every
 * outcome through one Result callback. When invoked with the refreshed token, it stores the token,
 * builds the edit call with it, checks local connectivity, then asks the availability repository
 * asynchronously, and only then enqueues the call. The Retrofit response or transport failure is
 * mapped to a typed error or the decoded ExerciseDto. The built call is written into the shared
 * callRef, and a failed refresh passes on the error that triggered it.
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
 * Handles the result of a token refresh and, on success, retries the edit request
 * with the new token; on failure the original error is reported.
 */
internal class EditNoCustomExerciseTokenRefreshCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateNoCustomExerciseDto: UpdateNoCustomExerciseDto
) : (Result<String>) -> Unit {
    /**
     * The Result carries the refreshed token string; onSuccess and onFailure are exclusive, so
     * exactly one of the two blocks below runs per invocation.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                // Stores the refreshed token as the FirebaseToken singleton before the retry is
                // built; the retry request itself is authorised with the refreshed token.
                registerSingleton(FirebaseToken::class) { FirebaseToken(it) }
                // Building the call does not send it; the request only goes out through enqueue
                // inside the availability callback.
                val call = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(it).toString(),
                    exerciseId,
                    updateNoCustomExerciseDto
                )

                // With no local network the caller gets NetworkUnavailable and the call is never
                // enqueued, though it is still stored in callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val status = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(status))
                } else {
                    val service = getInjected(AvailabilityRepository::class)

                    // The answer arrives through a lambda; an unavailable backend ends with
                    // BackendServerUnreachable and the call is never sent.
                    service.isAvailable { available ->
                        if (!available) {
                            val status = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            return@isAvailable callback(Result.failure(status))
                        }

                        call.enqueue(object : Callback<ExerciseDto> {
                            override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
                                // The raw HTTP code drives every branch below, independent of
                                // whether a body was decoded.
                                val statusCode = response.raw().code

                                // The body is only taken from successful responses, so any non-2xx
                                // response enters the error path with a null body.
                                val body = if (response.isSuccessful) response.body() else null

                                // Responses typed as Unit carry no body and succeed on any 2xx code
                                return if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
                                    callback(Result.success(Unit as ExerciseDto))
                                } else {
                                    // A 2xx reply with no body also lands here and falls to the
                                    // else branch; without a parsable message it ends as
                                    // InvalidResponse.
                                    if (body == null || statusCode !in 200..299) {
                                        when (statusCode) {
                                            // 401 maps straight to Unauthorized without reading
                                            // the error body and without starting another refresh.
                                            401 -> callback(Result.failure(AuthenticationError.Unauthorized))

                                            408 -> {
                                                // No exception exists for an HTTP 408, so the
                                                // Timeout carries a null cause.
                                                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                            }

                                            else -> {
                                                // The error body is read into a string once here and
                                                // reused for parsing and for the error objects
                                                // below.
                                                val errorBody = response.errorBody()?.string()

                                                var jsonElement: JsonElement? = null
                                                // Only a "message" string field of a JSON object
                                                // counts; unparsable text, a non-object body such as
                                                // ["x"] or a missing field yields null, and any
                                                // thrown error is recorded in Crashlytics with
                                                // jsonElement reset so no partial parse is reported.
                                                val errorMessage = try {
                                                    jsonElement = JsonParser.parseString(errorBody)
                                                    jsonElement?.asJsonObject?.get("message")?.asString
                                                } catch (t: Throwable) {
                                                    Firebase.crashlytics.recordException(t)
                                                    jsonElement = null
                                                    null
                                                }

                                                // 5xx is checked before the message, so server
                                                // errors always become ServerError carrying the raw
                                                // body and whatever message was found, even null.
                                                if (statusCode in 500..599) {
                                                    val status = NetworkServiceError.ServerError(errorBody, errorMessage)
                                                    return callback(Result.failure(status))
                                                }
                                                // For example, a 400 whose JSON lacks "message" ends
                                                // here as InvalidResponse with the parsed element
                                                // and a null message.
                                                if (errorMessage == null) {
                                                    val status = NetworkServiceError.InvalidResponse(
                                                        statusCode,
                                                        errorBody,
                                                        jsonElement,
                                                        null
                                                    )
                                                    return callback(Result.failure(status))
                                                }

                                                // The unauthorized test is a case-insensitive prefix
                                                // match, so any message starting with that raw value
                                                // becomes Unauthorized at the else branch.
                                                if (!errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                    // The message is uppercased but each rawValue is
                                                    // compared as is, so a case only matches when its
                                                    // rawValue is already uppercase; unmatched messages
                                                    // give null.
                                                    val status: Throwable? = when (errorMessage.uppercase()) {
                                                        ErrorMessage.NO_EXERCISE_DATA.rawValue ->
                                                            UpdateExercisesError.NoExerciseData()
                                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                                            UpdateExercisesError.NotEnoughPermissions()
                                                        ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
                                                            UpdateExercisesError.ExerciseNotFound()
                                                        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                                            CreateExerciseError.MaxCustomTagsForUser
                                                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                                        else -> null
                                                    }

                                                    // A recognised message becomes its specific error;
                                                    // anything else falls back to InvalidResponse that
                                                    // keeps the message text.
                                                    if (status != null) {
                                                        callback(Result.failure(status))
                                                    }
                                                    else {
                                                        callback(
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    statusCode,
                                                                    errorBody,
                                                                    jsonElement,
                                                                    errorMessage
                                                                )
                                                            )
                                                        )
                                                    }
                                                } else {
                                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                                }
                                            }
                                        }
                                        // Returning here keeps the success callback below from
                                        // also firing after an error was reported.
                                        return
                                    }
                                    // Reached only with a 2xx code and a non-null body.
                                    callback(Result.success(body as ExerciseDto))
                                }

                            }

                            // Transport failures are mapped by exception type: DNS failure to
                            // CannotResolveHost, socket timeout to Timeout with its cause, and all
                            // others wrapped as Failure.
                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                val status: NetworkServiceError = if (t is UnknownHostException) {
                                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                } else if (t is SocketTimeoutException) {
                                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                } else {
                                    NetworkServiceError.Failure(t)
                                }
                                callback(Result.failure(status))
                            }
                        })
                    }
                }
                // The call is stored on every path that reaches this line, including after an
                // early failure, and since the availability answer may arrive later, this can
                // happen before the call is enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception while storing the token, building the call or starting the checks
                // is reported to the caller as Failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            // The refresh failure itself is only logged; the caller receives the original error
            // that prompted the refresh, not the refresh error.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
