/*
 * Turns the outcome of a Retrofit call that edits a custom exercise into a Result and passes it to
 * one callback. onResponse handles HTTP replies. A 2xx reply with a body succeeds. 401 and 408 map
 * directly to errors. Other codes have their error body parsed as JSON, and its "message" field
 * selects a typed error. onFailure handles transport exceptions, and every path invokes the
 * callback exactly once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class EditCustomExerciseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {

    override fun onResponse(
        call: Call<ExerciseDto>,
        response: Response<ExerciseDto>
    ) {
        val code = response.code()
        // Retrofit's isSuccessful is true only for 2xx codes, so body is null for any other code.
        // A 2xx reply with an empty body also leaves it null and falls through to the error
        // handling below.
        val body = if (response.isSuccessful) response.body() else null
        when {
            ExerciseDto::class == Unit::class && code in 200..299 ->
                callback.invoke(
                    Result.success(Unit as ExerciseDto)
                )
            body != null && code in 200..299 ->
                callback.invoke(Result.success(body))
            else ->
                when (code) {
                    // 401 and 408 are mapped before the error body is read, so their bodies are
                    // never parsed.
                    HttpURLConnection.HTTP_UNAUTHORIZED ->
                        callback.invoke(Result.failure(AuthenticationError.Unauthorized))
                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                        val error =
                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        callback.invoke(Result.failure(error))
                    }
                    else -> {
                        val rawBody = response.errorBody()?.string()
                        var element: JsonElement? = null
                        // A body that is not JSON, or is JSON but not an object (for example
                        // "[1]"), throws here. The exception is recorded, and both element and
                        // message end up null. A missing "message" key gives a null message
                        // without throwing.
                        val message = try {
                            element = JsonParser.parseString(rawBody)
                            element?.asJsonObject?.get(
                                "message"
                            )?.asString
                        } catch (exception: Throwable) {
                            Firebase.crashlytics.recordException(exception)
                            element = null
                            null
                        }

                        // Any 5xx becomes ServerError whether or not a message was found, so this
                        // check must come before the message-based mapping.
                        if (code in 500..599) {
                            callback(Result.failure(NetworkServiceError.ServerError(rawBody, message)))
                            return
                        }

                        // For example, a 403 with a plain-text body yields InvalidResponse(403,
                        // rawBody, null, null).
                        if (message == null) {
                            callback(Result.failure(
                                NetworkServiceError.InvalidResponse(code, rawBody, element, null)
                            ))
                            return
                        }

                        // A message that starts with the unauthorized text, ignoring case, counts
                        // as an auth failure even when the code is not 401.
                        if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            callback(Result.failure(AuthenticationError.Unauthorized))
                            return
                        }

                        // A typed error is chosen only when the uppercased message equals a raw
                        // value exactly. Any other message falls to the generic InvalidResponse
                        // below, which keeps the message text.
                        val customError: Throwable? = when (message.uppercase()) {
                            ErrorMessage.NO_EXERCISE_DATA.rawValue ->
                                UpdateExercisesError.NoExerciseData()
                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                UpdateExercisesError.NotEnoughPermissions()
                            ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
                                UpdateExercisesError.ExerciseNotFound()
                            ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                CreateExerciseError.MaxCustomTagsForUser
                            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                CreateExerciseError.MaxFavoritesCount
                            else -> null
                        }

                        if (customError != null) {
                            callback(Result.failure(customError))
                            return
                        }

                        callback(
                            Result.failure(NetworkServiceError.InvalidResponse(
                                code,
                                rawBody,
                                element,
                                message
                            ))
                        )
                    }
                }
        }
    }

    /**
     * Handles exceptions thrown before any HTTP reply arrives. Unresolvable hosts and socket
     * timeouts become ConnectionError with the cause kept, and anything else is wrapped as
     * NetworkServiceError.Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, error: Throwable) {
        when (error) {
            is UnknownHostException ->
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(error)
                        )
                    )
                )
            is SocketTimeoutException ->
                callback.invoke(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(error)
                        )
                    )
                )
            else ->
                callback.invoke(Result.failure(NetworkServiceError.Failure(error)))
        }
    }
}
