/*
 * Turns the Retrofit outcome of an exercise-list request into a single Result delivered to one
 * callback, with each branch returning after it reports. onResponse checks the status code first,
 * then parses the error body as JSON to pull out a message field. It maps that message to an
 * authentication, exercise-specific or generic error. onFailure maps transport exceptions to
 * connection errors. RetryAvailabilityCallback enqueues requests with this class after a token
 * refresh.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExerciseListCallback(
    private val callback: (Result<Any>) -> Unit
) : Callback<List<ExerciseDto>> {
    override fun onResponse(
        call: Call<List<ExerciseDto>>,
        response: Response<List<ExerciseDto>>
    ) {
        // The raw code is read even when Retrofit marks the response unsuccessful, because every
        // later branch keys on it.
        val statusCode = response.raw().code
        val data = response.takeIf { it.isSuccessful }?.body()
        // Success needs both a non-null body and a 2xx code, so a 2xx with an empty body falls
        // through to the error handling below.
        if (data != null && 200 <= statusCode && statusCode < 300) {
            callback(Result.success(data))
            return
        }
        if (statusCode == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }
        // A 408 carries no Throwable, so Timeout is built with null, unlike the
        // SocketTimeoutException path in onFailure.
        if (statusCode == 408) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                )
            )
            return
        }
        val errorBodyString = response.errorBody()?.string()
        // Any parse or shape problem in the error body leaves both the body and the message unset
        var errorBody: JsonElement? = null
        // Example: a 404 body of {"code":1} parses to an object with no message field, so
        // errorMessage is null while errorBody keeps the parsed object. A body of [1] throws in
        // asJsonObject, is recorded to Crashlytics and leaves both null.
        val errorMessage = runCatching {
            errorBody = JsonParser.parseString(errorBodyString)
            errorBody?.asJsonObject?.get("message")?.asString
        }.onFailure {
            Firebase.crashlytics.recordException(it)
            errorBody = null
        }.getOrNull()
        // Server errors are reported before the message is examined, so a 5xx never becomes an
        // authentication or exercise error.
        if (statusCode in 500..599) {
            callback(
                Result.failure(
                    NetworkServiceError.ServerError(
                        errorBodyString,
                        errorMessage
                    )
                )
            )
            return
        }
        if (errorMessage == null) {
            callback(
                Result.failure(
                    NetworkServiceError.InvalidResponse(
                        statusCode,
                        errorBodyString,
                        errorBody,
                        null
                    )
                )
            )
            return
        }
        // This is a case-insensitive prefix match, so any message beginning with the unauthorized
        // text maps to Unauthorized whatever the status code.
        if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }
        // Only the message is uppercased here; it is compared to each rawValue exactly as stored.
        val specificError = when (errorMessage.uppercase()) {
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
        if (specificError != null) {
            callback(Result.failure(specificError))
            return
        }
        // Any other message is kept in InvalidResponse, along with the status and both forms of
        // the body.
        callback(
            Result.failure(
                NetworkServiceError.InvalidResponse(
                    statusCode,
                    errorBodyString,
                    errorBody,
                    errorMessage
                )
            )
        )
    }

    /**
     * Only UnknownHostException and SocketTimeoutException get specific connection failures; every
     * other throwable is wrapped unchanged in Failure.
     */
    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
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
                            ConnectionFailure.Timeout(t)
                        )
                    )
                )
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
