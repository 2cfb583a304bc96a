/*
 * Maps the outcome of a create-from-template request in the same way as
 * ExerciseFromTemplateCallback, calling the stored callback once per outcome. A success needs a
 * 2xx status and a non-null body. Other responses are classified first by status code, then by the
 * "message" field of a JSON error body. Transport exceptions become connection failures or generic
 * failures.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class ExerciseFromTemplateRetryCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val code = response.code()
        // Only successful responses expose a body here, so a 2xx response whose body is null falls
        // through to the failure mapping.
        val payload = if (response.isSuccessful) response.body() else null
        if (payload != null && code in 200..299) {
            callback(Result.success(payload))
            return
        }
        // 401 and 408 are decided by status alone, and the error body stays unread for them.
        val failure: Throwable = when (code) {
            401 -> AuthenticationError.Unauthorized
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))

            else -> {
                // The error body can be consumed only once, so its text is kept for the parser and
                // for the error objects.
                val errorBody = response.errorBody()?.string()
                var json: JsonElement? = null
                // Any parsing problem is reported and treated as a body without JSON
                val message = try {
                    json = JsonParser.parseString(errorBody)
                    json?.asJsonObject?.get("message")?.asString
                } catch (error: Throwable) {
                    Firebase.crashlytics.recordException(error)
                    json = null
                    null
                }

                when {
                    code in 500..599 -> NetworkServiceError.ServerError(errorBody, message)
                    message == null -> NetworkServiceError.InvalidResponse(code, errorBody, json, null)
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized
                    else -> (when (message.uppercase()) {
                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
                        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                        else -> NetworkServiceError.InvalidResponse(code, errorBody, json, message)
                    })
                }
            }
        }
        Result.failure<ExerciseDto>(failure).also(callback)
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // The original throwable is kept inside each connection failure or generic failure so that
        // it can be inspected later.
        when (t) {
            is UnknownHostException -> Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            is SocketTimeoutException -> Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            else -> Result.failure<ExerciseDto>(NetworkServiceError.Failure(t))
        }.also(callback)
    }
}
