/*
 * Turns the asynchronous outcome of a create-from-template request into one Result passed to the
 * stored callback. A success needs both a 2xx status and a non-null body. Otherwise the status
 * code, and then the error body's JSON "message" field, choose a typed failure. onFailure maps
 * transport exceptions to connection failures or generic failures.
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

class ExerciseFromTemplateCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val code = response.code()
        // The body is read only for successful responses, so a 2xx response with no body is mapped
        // as a failure below.
        val payload = if (response.isSuccessful) response.body() else null
        if (payload != null && code in 200..299) {
            callback(Result.success(payload))
            return
        }
        // 401 and 408 are mapped from the status alone, without reading the error body.
        val failure: Throwable = when (code) {
            401 -> AuthenticationError.Unauthorized
            408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))

            else -> {
                // string() consumes the error body, so it is read once and the text is reused for
                // every error type below.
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
        // Unknown-host and socket-timeout exceptions become connection failures that keep the
        // cause, and any other throwable is wrapped as a generic failure.
        when (t) {
            is UnknownHostException -> Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            is SocketTimeoutException -> Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            else -> Result.failure<ExerciseDto>(NetworkServiceError.Failure(t))
        }.also(callback)
    }
}
