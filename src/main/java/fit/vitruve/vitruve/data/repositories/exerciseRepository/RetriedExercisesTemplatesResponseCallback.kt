/*
 * Maps the outcome of a retried exercise-templates call to one Result for the callback, using the
 * same rules as ExercisesTemplatesResponseCallback. Transport exceptions become connection or
 * generic failures, a 2xx with a body succeeds, 401 and 408 map straight from the status, and
 * other statuses are decoded from the error body.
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

internal class RetriedExercisesTemplatesResponseCallback(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit
) : Callback<List<ExerciseTemplateDto>> {
    /**
     * The when expression is the function body, and each branch ends by invoking the callback
     * once.
     */
    override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) = when (t) {
        is UnknownHostException ->
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(t))))
        is SocketTimeoutException ->
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(t))))
        else -> NetworkServiceError.Failure(t)
            .let { Result.failure<List<ExerciseTemplateDto>>(it) }.let(callback)
    }

    override fun onResponse(
        call: Call<List<ExerciseTemplateDto>>,
        response: Response<List<ExerciseTemplateDto>>
    ) {
        val rawResponse = response.raw()
        val error = rawResponse.code
        // This is null for any non-2xx and for a 2xx with no body. A 204, for instance, skips the
        // success branch and is handled by the status mapping.
        val success = response.takeIf {
            it.isSuccessful
        }?.body()

        // Maps the "message" field of the error body to a domain error
        fun failedResponse(): Result<List<ExerciseTemplateDto>> {
            // The body is read once into a string because its stream cannot be consumed twice.
            val errorBody = response.errorBody()?.string()
            // On a parse error or a body that is not a JSON object, the exception goes to
            // Crashlytics and both values fall back to null.
            val (jsonElement, jsonError) = try {
                val element = JsonParser.parseString(errorBody)
                element to element?.asJsonObject?.get("message")?.asString
            } catch (t: Throwable) {
                Firebase.crashlytics.recordException(t)
                null to null
            }
            return when {
                // Example: a 502 yields ServerError with the raw body and whatever message was
                // parsed, never a message-based error.
                error in (500 until 600) ->
                    Result.failure(NetworkServiceError.ServerError(errorBody, jsonError))
                // Without a message, InvalidResponse still carries the status, the raw body and
                // the parsed element.
                jsonError == null -> NetworkServiceError.InvalidResponse(
                    error, errorBody, jsonElement, null).let { Result.failure(it) }
                // This is a prefix test on uppercased text, so longer unauthorized messages also
                // map to Unauthorized, even under a 400 or 403.
                jsonError.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                    Result.failure(AuthenticationError.Unauthorized)
                else -> when (jsonError.uppercase()) {
                    // Only exact matches apply here: the uppercased message is compared with the
                    // raw enum value. Anything else is kept in InvalidResponse together with the
                    // message.
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                        Result.failure(FetchExercisesError.NotEnoughPermissions())
                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                        Result.failure(FetchExercisesError.UserMustBeAthlete())
                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                        Result.failure(FetchExercisesError.ErrorCreatingExercise())
                    else -> NetworkServiceError.InvalidResponse(
                        error, errorBody, jsonElement, jsonError).let { Result.failure(it) }
                }
            }
        }

        callback(when {
            // A body-less success is only accepted when the payload type is Unit
            List::class as KClass<*> == Unit::class && error in (200 until 300) ->
                Result.success(Unit as List<ExerciseTemplateDto>)
            success != null && error in (200 until 300) -> Result.success(success)
            else -> when (error) {
                // Both of these statuses are decided before failedResponse, so their error body is
                // never read.
                401 -> Result.failure(
                    AuthenticationError.Unauthorized)
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    .let { Result.failure(it) }
                else -> failedResponse()
            }
        })
    }
}
