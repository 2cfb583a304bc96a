/*
 * Maps a Retrofit reply typed with a nullable ExerciseDto into a Result for one callback, using
 * the same branching as CreateExerciseFromTemplateCallback. A 2xx with a non-null body succeeds,
 * 401 and 408 get fixed errors, and other replies are classified from the JSON "message" field of
 * the error body. Transport exceptions in onFailure become connection or generic failures. Despite
 * the nullable type, success(null) is never delivered: a 2xx with no body goes down the error
 * path.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateExerciseFromTemplateRetryCallback(private val callback: (Result<ExerciseDto?>) -> Unit) : Callback<ExerciseDto?> {

    override fun onResponse(
        call: Call<ExerciseDto?>,
        response: Response<ExerciseDto?>
    ) {
        val code = response.raw().code
        val result = if (response.isSuccessful) response.body() else null

        if (ExerciseDto::class == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST")
            callback(Result.success(Unit as ExerciseDto?))
        } else if (result != null && code in 200..299) {
            callback(Result.success(result))
        } else if (code == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
        } else if (code == 408) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
        } else {
            val errorBody = response.errorBody()?.string()
            // Parse failures are recorded to Crashlytics and yield null rather than aborting the
            // mapping.
            var errorJson = try {
                JsonParser.parseString(errorBody)
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                null
            }
            // JSON without an object at the top, or whose "message" is not a string, throws here.
            // errorJson is then reset to null so no partly usable JSON is reported.
            val errorMessage = try {
                errorJson?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                errorJson = null
                null
            }

            // Server errors are checked before the message is inspected, so every 500 to 599 code
            // becomes ServerError with the body and any message.
            if (code in 500..599) {
                callback(Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage)))
                return
            } else if (errorMessage == null) {
                callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, errorJson, null)))
                return
            } else if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }

            // Only an exact match of the upper-cased message against a rawValue yields a
            // CreateExerciseError. Anything else keeps the code, body, JSON and message in
            // InvalidResponse.
            val exception =
                when (errorMessage.uppercase()) {
                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                    else -> null
                }

            if (exception != null) callback(Result.failure(exception))
            else callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, errorJson, errorMessage)))
        }
    }

    /**
     * Classifies exceptions raised before any HTTP reply arrived, with the exception kept as the
     * cause.
     */
    override fun onFailure(call: Call<ExerciseDto?>, t: Throwable) {
        if (t is UnknownHostException) callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        else if (t is SocketTimeoutException) callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        else callback(Result.failure(NetworkServiceError.Failure(t)))
    }

}
