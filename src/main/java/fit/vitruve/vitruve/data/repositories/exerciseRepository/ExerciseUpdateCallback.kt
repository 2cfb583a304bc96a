/*
 * Turns the Retrofit outcome of an exercise update request into a Result and calls the caller's
 * callback exactly once per outcome. onResponse accepts a 2xx reply with a body and maps 401 and
 * 408 directly. It sends every other code to errorResult, which reads the JSON error body, while
 * onFailure maps transport exceptions.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ExerciseUpdateCallback (
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        if (ExerciseDto::class.java == Unit::class.java && code in 200 until 300) {
            callback(Result.success(Unit as ExerciseDto))
            return
        }
        // A 2xx reply with no body skips this check and falls through to errorResult.
        if (body != null && code in 200 until 300) {
            callback(Result.success(body))
            return
        }
        // 401 is mapped before the error body is read, so its message is ignored; 408 gives a
        // Timeout with no cause, unlike a transport timeout.
        val result: Result<ExerciseDto> = when (code) {
            401 -> Result.failure(AuthenticationError.Unauthorized)
            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> errorResult(code, response)
        }
        callback(result)
    }

    // Maps the error body's "message" field to a typed error
    private fun errorResult(code: Int, response: Response<ExerciseDto>): Result<ExerciseDto> {
        // string() consumes the body, so it is read once here and the same text goes into every
        // error below.
        val errorBody = response.errorBody()?.string()
        var element: JsonElement?
        var message: String?
        try {
            element = JsonParser.parseString(errorBody)
            message = element?.asJsonObject?.get("message")?.asString
        } catch (throwable: Throwable) {
            Firebase.crashlytics.recordException(throwable)
            element = null
            message = null
        }
        // Any 5xx wins over a parsed message: 503 with {"message":"x"} gives ServerError(body,
        // "x").
        if (code in 500 until 600) {
            return Result.failure(NetworkServiceError.ServerError(errorBody, message))
        }
        if (message == null) {
            return Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, element, null))
        }
        // Both sides are uppercased with Locale.ROOT, so the prefix test ignores case.
        val upperMessage = message.uppercase(Locale.ROOT)
        if (upperMessage.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
            return Result.failure(AuthenticationError.Unauthorized)
        }
        val error: Throwable? = when (upperMessage) {
            ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
            ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> UpdateExercisesError.MaxFavouritesReached()
            else -> null
        }
        // Unrecognised messages keep the code, raw body, element and message in InvalidResponse.
        return Result.failure(error ?: NetworkServiceError.InvalidResponse(code, errorBody, element, message))
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // Only these two exception types become ConnectionError; all others are wrapped as
        // Failure.
        when (t) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))

            is SocketTimeoutException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            )

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
