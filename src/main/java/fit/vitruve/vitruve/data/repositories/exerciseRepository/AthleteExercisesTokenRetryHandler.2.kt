/*
 * Handles a token refresh outcome by retrying the athlete-exercises request with the new token,
 * and maps the HTTP response to a Result itself. It registers a FirebaseToken factory, builds the
 * call, then checks device network and backend availability in that order, enqueueing only when
 * both pass. The inline Retrofit callback turns a 2xx response with a body into success. Other
 * codes are classified by status and by a "message" field read from the JSON error body, giving
 * authentication, fetch-exercise, server or generic response errors. Transport exceptions become
 * connection errors, and a failed refresh reports the error given to the constructor.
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
 * Acts as the callback for a token refresh. It keeps the original request's error to report if the
 * refresh fails, and writes the retried call into callRef for the caller.
 */
class AthleteExercisesTokenRetryHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val error: Throwable,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {

        // Only one of the two branches runs, because a successful Result holds no exception.
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {


                // Registers a factory that builds a FirebaseToken from newToken, before the call
                // that uses the same token is built.
                registerSingleton<FirebaseToken>({
                    FirebaseToken(newToken)
                })

                val call = repository.exerciseServiceDataSource.athleteExercisesForTraining(
                    BearerToken(newToken).toString()
                )

                // verify network availability
                if (!NetworkUtils().isNetworkAvailable()) {
                    // interrupt request
                    val serviceError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    // Reported before the method returns; nothing is enqueued.
                    callback(Result.failure(serviceError))
                } else {
                    // verify backend server availability
                    getInjected<AvailabilityRepository>().isAvailable { available ->

                        if (!available) {
                            // interrupt request
                            val serviceError =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            // The availability answer arrives in a callback, and an unreachable
                            // backend ends the attempt here without sending the request.
                            callback(Result.failure(serviceError))
                            return@isAvailable
                        }

                        // Retrofit calls onResponse for any HTTP status, including errors, and
                        // calls onFailure only when no response is obtained.
                        call.enqueue(object : Callback<List<ExerciseDto>> {
                            override fun onResponse(
                                call: Call<List<ExerciseDto>>,
                                response: Response<List<ExerciseDto>>
                            ) {
                                val responseCode = response.raw().code
                                // isSuccessful is true only for 2xx codes, so body stays null for
                                // every other code, and also for a 2xx response with an empty
                                // body.
                                val body = when (response.isSuccessful) {
                                    true -> response.body()
                                    false -> null
                                }

                                if (List::class === Unit::class && responseCode in 200..299) {
                                    @Suppress("UNCHECKED_CAST")
                                    callback(Result.success(Unit as List<ExerciseDto>))
                                } else if (body != null && responseCode in 200..299) {
                                    callback(Result.success(body))
                                } else {
                                    // Example: a 204 with no body has no message to parse, so it
                                    // ends as InvalidResponse(204, null, null, null).
                                    val error = when (responseCode) {
                                        // 401 and 408 are decided by status alone, without reading
                                        // the error body.
                                        401 -> AuthenticationError.Unauthorized
                                        408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                        else -> {
                                            // Null when the response carries no error body.
                                            val responseBody = response.errorBody()?.string()

                                            var jsonElement: JsonElement? = null
                                            // Any exception while parsing is recorded to
                                            // Crashlytics and leaves both errorMessage and
                                            // jsonElement null. Examples are a body that is not a
                                            // JSON object, or a "message" that is an object or an
                                            // array.
                                            val errorMessage = try {
                                                jsonElement = JsonParser.parseString(responseBody)
                                                val jsonObject = jsonElement?.asJsonObject
                                                jsonObject?.get("message")?.asString
                                            } catch (e: Throwable) {
                                                Firebase.crashlytics.recordException(e)
                                                jsonElement = null
                                                null
                                            }
                                            // Example: a 503 with body {"message":"x"} gives
                                            // ServerError(body, "x"); any 5xx becomes a server
                                            // error whatever the message says.
                                            when (responseCode) {
                                                in 500..599 -> NetworkServiceError.ServerError(
                                                    responseBody,
                                                    errorMessage
                                                )
                                                else -> {


                                                    when {
                                                        // A non-5xx response without a readable message
                                                        // keeps the raw code, body and parsed element for
                                                        // diagnosis.
                                                        errorMessage == null ->
                                                            NetworkServiceError.InvalidResponse(
                                                                responseCode,
                                                                responseBody,
                                                                jsonElement,
                                                                null
                                                            )
                                                        // Prefix match with both sides upper-cased, so any
                                                        // message that begins with the unauthorized raw
                                                        // value maps to Unauthorized.
                                                        errorMessage.uppercase()
                                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                                            AuthenticationError.Unauthorized
                                                        else ->
                                                            when {
                                                                // These three checks compare the upper-cased message
                                                                // for exact equality with the raw values as they are
                                                                // stored.
                                                                errorMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                                                {
                                                                    FetchExercisesError.NotEnoughPermissions()
                                                                }
                                                                errorMessage.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                                                                {
                                                                    FetchExercisesError.UserMustBeAthlete()
                                                                }

                                                                errorMessage.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                                                                {
                                                                    FetchExercisesError.ErrorCreatingExercise()
                                                                }

                                                                else ->
                                                                    NetworkServiceError.InvalidResponse(
                                                                        responseCode,
                                                                        responseBody,
                                                                        jsonElement,
                                                                        errorMessage
                                                                    )
                                                            }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Every response that did not yield a success reaches the
                                    // callback as a failure carrying the error chosen above.
                                    callback(Result.failure(error))
                                }
                            }

                            override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
                                // UnknownHostException and SocketTimeoutException become specific
                                // connection failures; any other throwable is wrapped in Failure.
                                when (t) {
                                    is UnknownHostException -> callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )
                                        )
                                    )
                                    is SocketTimeoutException -> callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )
                                        )
                                    )
                                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }
                // Set right after the checks are started, so it can hold a call that is enqueued
                // later inside the availability callback, or one that is never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Exceptions thrown while registering the token, building the call or starting the
                // checks are reported as Failure and recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // The refresh's own exception is not passed on; the caller receives the original error
        // from the constructor.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
