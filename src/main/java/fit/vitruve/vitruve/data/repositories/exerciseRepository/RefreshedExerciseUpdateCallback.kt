/*
 * Maps each outcome of a Retrofit exercise update call to a Result and passes it to the callback
 * once. Successful 2xx replies with a body succeed, and 401 and 408 become typed errors directly.
 * errorResult classifies the other codes from the error body's JSON, and onFailure classifies
 * transport exceptions.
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

internal class RefreshedExerciseUpdateCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(
        call: Call<ExerciseDto>,
        response: Response<ExerciseDto>
    ) {
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null
        if (ExerciseDto::class.java == Unit::class.java && code in 200 until 300) {
            callback(Result.success(Unit as ExerciseDto))
            return
        }
        // A 2xx with a null body is not treated as success and ends up in errorResult.
        if (body != null && code in 200 until 300) {
            callback(Result.success(body))
            return
        }
        // 401 short-circuits before the error body is read; 408 yields Timeout(null), whereas a
        // socket timeout in onFailure keeps its exception.
        val result: Result<ExerciseDto> = when (code) {
            401 -> Result.failure(AuthenticationError.Unauthorized)
            408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> errorResult(code, response)
        }
        callback(result)
    }

    // Maps the error body's "message" field to a typed error
    private fun errorResult(
        code: Int,
        response: Response<ExerciseDto>
    ): Result<ExerciseDto> {
        // The body can be read only once, so its text is captured here and reused in each error.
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
        // Server errors skip the message mapping below; for example, a 500 with a known message
        // still gives ServerError.
        if (code in 500 until 600) {
            return Result.failure(NetworkServiceError.ServerError(errorBody, message))
        }
        // For example, a 400 with body {} parses but has no message, giving InvalidResponse(400,
        // "{}", element, null).
        if (message == null) {
            return Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, element, null))
        }
        val upperMessage = message.uppercase(Locale.ROOT)
        // This prefix test ignores case, so any message beginning with the UNAUTHORIZED text maps
        // to Unauthorized whatever the code.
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
        return Result.failure(error ?: NetworkServiceError.InvalidResponse(code, errorBody, element, message))
    }

    override fun onFailure(
        call: Call<ExerciseDto>,
        t: Throwable
    ) {
        // UnknownHostException and SocketTimeoutException keep the cause inside ConnectionError;
        // anything else becomes Failure.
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
