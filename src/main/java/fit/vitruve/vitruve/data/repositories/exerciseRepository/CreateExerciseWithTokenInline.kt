/*
 * Runs the same refresh-then-create flow as CreateExerciseWithToken, but decodes the HTTP response
 * itself in an anonymous Retrofit callback. A successful refresh registers the new token and
 * builds the create call, which is enqueued only after the network and backend availability checks
 * pass. The response handler maps a 2xx response with a body to success. Status 401 and 408 map
 * directly, 5xx maps to ServerError, and other statuses are classified by a "message" field read
 * from the JSON error body and compared with known ErrorMessage values. Transport failures that
 * carry no status are mapped by exception type.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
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

class CreateExerciseWithTokenInline(
    val callback: (Result<ExerciseDto>) -> Unit,
    val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    val error: Throwable,
    val repository: DefaultExerciseRepository,
    val token: String,
    val userId: String,
    val newExerciseDto: NewExerciseDto
): (Result<String>) -> Unit {

    /**
     * Receives the outcome of a token refresh; a failed refresh forwards the error field given at
     * construction, not the refresh failure.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val firebaseToken = result.getOrThrow()
            try {
                // The lambda factory captures the refreshed string, so the registered
                // FirebaseToken wraps the new token.
                registerSingleton(FirebaseToken::class) { FirebaseToken(firebaseToken) }
                // The refreshed token, not the token field, becomes the bearer header of the
                // request.
                val call = repository.exerciseServiceDataSource.createNewExercise(
                    BearerToken(firebaseToken).toString(),
                    userId, newExerciseDto
                )


                // Local connectivity is checked before the backend availability check; each
                // failing gate reports its own ConnectionFailure.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepository: AvailabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable { available ->
                        if(available) {
                            call.enqueue(object : Callback<ExerciseDto> {
                                override fun onResponse(
                                    call: Call<ExerciseDto>,
                                    response: Response<ExerciseDto>
                                ) {
                                    // raw().code gives the HTTP status for error responses too.
                                    // The body is read only for successful responses, so error
                                    // payloads are read through errorBody below.
                                    val statusCode = response.raw().code
                                    val body = if (response.isSuccessful) response.body() else null

                                    // a Unit response type needs no body
                                    val isNothing = ExerciseDto::class == Unit::class

                                    // Checks run in order: a Unit response type with a 2xx status,
                                    // then a 2xx status with a body, then status-specific errors.
                                    // A 2xx response whose body is null falls through to the error
                                    // handling below.
                                    val result: Result<ExerciseDto> =
                                        if (isNothing && statusCode in 200..299) {
                                            Result.success(Unit as ExerciseDto)

                                            // body exists and success code
                                        } else if (body != null && statusCode in 200..299) {
                                            Result.success(body)

                                            // error
                                        } else when (statusCode) {
                                            401 -> Result.failure(AuthenticationError.Unauthorized)
                                            // A status-coded timeout has no exception to carry, so
                                            // Timeout gets null.
                                            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                            else -> {
                                                // extract body raw string
                                                val raw = response.errorBody()?.string()
                                                // Declared outside the try so the parsed element can
                                                // be attached to InvalidResponse; the catch resets
                                                // it to null.
                                                var jsonElement: JsonElement? = null
                                                var message: String? = try {

                                                    // Gson throws when the body is not valid JSON or not
                                                    // an object, and the catch then leaves message null.
                                                    // An object without a "message" key also yields
                                                    // null. For example, {"message":"Bad"} yields "Bad".
                                                    jsonElement = JsonParser.parseString(raw)
                                                    jsonElement?.let {
                                                        it.asJsonObject?.get("message")?.asString
                                                    }

                                                } catch (e: Throwable) {
                                                    // Parse failures are recorded in Crashlytics rather
                                                    // than thrown out of onResponse.
                                                    Firebase.crashlytics.recordException(e)
                                                    jsonElement = null
                                                    null
                                                }

                                                // A 5xx status keeps the raw body and any message.
                                                // For example, 503 with {"message":"down"} becomes
                                                // ServerError(raw, "down").
                                                when (statusCode) {
                                                    in 500..599 ->
                                                        Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                raw,
                                                                message
                                                            )
                                                        )

                                                    else -> {
                                                        // A non-5xx status with no readable message becomes
                                                        // a generic invalid response. For example, 400 with
                                                        // an HTML body becomes InvalidResponse(400, raw,
                                                        // null, null).
                                                        if (message == null) {
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    statusCode,
                                                                    raw,
                                                                    jsonElement, null
                                                                )
                                                            )

                                                            // custom error
                                                        } else {
                                                            // This is a case-insensitive prefix test: any
                                                            // message beginning with the UNAUTHORIZED raw value
                                                            // maps to the same error as a 401 status.
                                                            if (message
                                                                    .uppercase(Locale.ROOT)
                                                                    .startsWith(
                                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                                            Locale.ROOT
                                                                        )
                                                                    )
                                                            ) {
                                                                Result.failure(AuthenticationError.Unauthorized)
                                                            }

                                                            // returning custom error -> default message
                                                            else {
                                                                val error: CreateExerciseError? =
                                                                    // parsing custom error according to message
                                                                    when (message.uppercase(Locale.ROOT)) {
                                                                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                                                            CreateExerciseError.MissingMandatoryFields
                                                                        ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue ->
                                                                            CreateExerciseError.LimitReachedExercise()
                                                                        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                                                            CreateExerciseError.MaxCustomTagsForUser
                                                                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                                                            CreateExerciseError.MaxFavoritesCount
                                                                        else ->
                                                                            null
                                                                    }

                                                                // returning custom error
                                                                if (error != null) {
                                                                    callback(Result.failure(error))
                                                                    // The custom error is delivered here, and the return
                                                                    // leaves onResponse, so the final callback(result)
                                                                    // below is not also invoked.
                                                                    return
                                                                }

                                                                // unknown message -> invalid response
                                                                Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        statusCode,
                                                                        raw,
                                                                        jsonElement,
                                                                        message
                                                                    )
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    // This is the single delivery point for every outcome except
                                    // the custom errors handled above.
                                    callback(result)
                                }

                                // No HTTP code (ex: no internet connection)
                                override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                    // Without an HTTP response, the throwable's type decides the
                                    // error: UnknownHostException maps to CannotResolveHost,
                                    // SocketTimeoutException maps to Timeout, and anything else
                                    // maps to Failure.
                                    if (t is UnknownHostException) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )
                                    } else if (t is SocketTimeoutException) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t)
                                                )
                                            )
                                        )
                                    } else {
                                        // any other failure
                                        callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                        else {
                            // The device has a network, but the backend check failed, so the call
                            // is never enqueued.
                            val error =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(error))
                        }
                    }
                } else {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                }

                // The built call is published through the shared reference even when it was not
                // enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Covers throws from token registration, call construction and starting the
                // availability check; each is reported as Failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Runs only when the refresh failed, so it never overlaps with the success branch above.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
