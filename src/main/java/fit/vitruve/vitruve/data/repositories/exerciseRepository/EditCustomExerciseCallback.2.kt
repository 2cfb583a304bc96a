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

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.Result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A [Callback] for [Call] objects of edit-custom-exercise requests made by
 * [DefaultExerciseRepository.editCustomExercise]. It takes an additional callback function
 * expecting the result of the asynchronous request.
 *
 * @property callback A callback function receiving the result of an asynchronous network request
 *  for editing a custom exercise.
 * @constructor Initializes a new [EditCustomExerciseCallback] with an additional callback for
 *  obtaining the result of the network request for editing a custom exercise.
 */
class EditCustomExerciseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    /**
     * Overrides [Callback.onResponse] method to handle the response of the edit-custom-exercise
     * call and maps status codes and error messages to results.
     *
     * @param call The [Call] object for the network request for editing a custom exercise.
     * @param response The [Response] object containing the server's response.
     */
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The status is read from the raw OkHttp response so that it is available whether or not
        // Retrofit treats the call as successful.
        val code = response.raw().code
        // The body is only taken from a successful response. A 2xx with a null body is not
        // accepted as success and falls through to the error mapping below.
        val body = if (response.isSuccessful) response.body() else null
        if (ExerciseDto::class == Unit::class &&
            code in (200..299)
        ) { @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as ExerciseDto)); return }
        body?.let {
            if (code in (200..299)) { callback(Result.success(body)); return } }
        when {
            // A 401 becomes Unauthorized straight away, without reading the error body.
            code == 401 -> callback(Result.failure(AuthenticationError.Unauthorized))
            // A 408 is reported as the same Timeout failure that socket timeouts produce in
            // onFailure, but with no underlying throwable.
            code == 408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            else -> {
                // The error body stream can only be consumed once, so it is read here once and
                // reused for both parsing and the error payloads.
                val responseErrorBody = response.errorBody()?.string()
                var element: JsonElement? = null
                // Any parse problem (not JSON, not an object, or no string message) is recorded to
                // Crashlytics and leaves element and message null. That pushes the mapping to
                // InvalidResponse, or ServerError for 5xx.
                val message: String? = try {
                    element = JsonParser.parseString(responseErrorBody)
                    element?.asJsonObject?.get("message")?.asString
                } catch (exception: Throwable) { Firebase.crashlytics.recordException(exception); element = null; null }
                when {
                    // 5xx is checked before the message, so a server error never maps to the
                    // exercise-specific errors below.
                    code in (500..599) -> callback(
                        Result.failure(NetworkServiceError.ServerError(responseErrorBody, message))
                    )
                    // This is a case-insensitive prefix match, so any status code whose message
                    // begins with the unauthorized text is treated as Unauthorized.
                    message?.uppercase(Locale.ROOT)?.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) == true ->
                        callback(Result.failure(AuthenticationError.Unauthorized))
                    // Known messages are matched exactly against the upper-cased message. Unknown
                    // ones keep the code, raw body, parsed JSON and message inside
                    // InvalidResponse.
                    message != null -> callback(
                        Result.failure(
                            when (message.uppercase(Locale.ROOT)) {
                                ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                    CreateExerciseError.MaxCustomTagsForUser
                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                    CreateExerciseError.MaxFavoritesCount
                                else -> NetworkServiceError.InvalidResponse(
                                    code, responseErrorBody, element, message)
                            }
                        )
                    )
                    else -> callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(code, responseErrorBody,
                                element, message)
                        )
                    )
                }
            }
        }
    }

    /**
     * Overrides [Callback.onFailure] method to handle network failures.
     *
     * @param call The [Call] object for the network request for editing a custom exercise.
     * @param t The [Throwable] representing the cause of the failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // Only host resolution and socket timeouts get specific connection errors; every other
        // throwable is wrapped unchanged as Failure.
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
}
