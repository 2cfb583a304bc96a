/*
 * Turns the outcome of a Retrofit exercise-templates call into a single Result for the supplied
 * callback. Transport exceptions arrive in onFailure and are sorted by type. HTTP responses arrive
 * in onResponse: a 2xx with a body succeeds, 401 and 408 are mapped from the status alone, and
 * every other status is decoded from the error body by the local failedResponse.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.reflect.KClass

internal class ExercisesTemplatesResponseCallback(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit
) : Callback<List<ExerciseTemplateDto>> {
    /**
     * UnknownHostException and SocketTimeoutException get their own ConnectionFailure cases that
     * carry the exception. Any other throwable is wrapped as a generic
     * NetworkServiceError.Failure.
     */
    override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException ->
                callback(Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(
                        t
                    )
                )))
            else -> callback(Result.failure(
                NetworkServiceError.Failure(
                    t
                )
            ))
        }
    }

    override fun onResponse(
        call: Call<List<ExerciseTemplateDto>>,
        response: Response<List<ExerciseTemplateDto>>
    ) {
        val rawResponse = response.raw()
        val error = rawResponse.code
        // This is null for non-2xx responses and also for a 2xx with a null body, so both cases
        // fall through to the status mapping below.
        val success = response.takeIf {
            it.isSuccessful
        }?.body()

        // Maps the "message" field of the error body to a domain error
        fun failedResponse(): Result<List<ExerciseTemplateDto>> {
            // The body is kept as a string because the response body stream can be consumed only
            // once, and the same text feeds both parsing and the error values.
            val errorBody = response.errorBody()?.string()
            // Any parse failure, including a body that is not a JSON object, is recorded to
            // Crashlytics and leaves both the element and the message null.
            val (jsonElement, jsonError) = try {
                val element = JsonParser.parseString(errorBody)
                element to element?.asJsonObject?.get("message")?.asString
            } catch (t: Throwable) {
                Firebase.crashlytics.recordException(t)
                null to null
            }
            return when {
                // The status range is checked before the message, so a 503 becomes ServerError
                // even when its body carries a known message.
                error in 500 until 600 ->
                    Result.failure(NetworkServiceError.ServerError(errorBody, jsonError))
                // Example: a 404 whose body is {"detail":"x"} has no message field, so it becomes
                // InvalidResponse(404, body, element, null).
                jsonError == null ->
                    Result.failure(NetworkServiceError.InvalidResponse(error, errorBody, jsonElement, null))
                // This is a case-insensitive prefix test, so any message that starts with the
                // unauthorized text maps to Unauthorized, whatever the status.
                jsonError.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                    Result.failure(AuthenticationError.Unauthorized)
                else -> when (jsonError.uppercase()) {
                    // The remaining messages must match exactly after uppercasing. An unmatched
                    // message is kept inside InvalidResponse.
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                        Result.failure(FetchExercisesError.NotEnoughPermissions())
                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                        Result.failure(FetchExercisesError.UserMustBeAthlete())
                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                        Result.failure(FetchExercisesError.ErrorCreatingExercise())
                    else ->
                        Result.failure(NetworkServiceError.InvalidResponse(error, errorBody, jsonElement, jsonError))
                }
            }
        }

        callback(
            when {
                // A body-less success is only accepted when the payload type is Unit
                List::class as KClass<*> == Unit::class && error in 200 until 300 ->
                    Result.success(Unit as List<ExerciseTemplateDto>)
                success != null && error in 200 until 300 -> Result.success(success)
                else -> when (error) {
                    // 401 and 408 are decided before the error body is read or parsed.
                    401 ->
                        Result.failure(AuthenticationError.Unauthorized)
                    408 -> NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null))
                        .let { Result.failure(it) }
                    else -> failedResponse()
                }
            }
        )
    }
}
