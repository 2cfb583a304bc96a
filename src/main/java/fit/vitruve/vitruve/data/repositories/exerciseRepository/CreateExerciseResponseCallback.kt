/*
 * Turns the outcome of a create-exercise Retrofit call into a Result<ExerciseDto> and hands it to
 * the supplied callback. onResponse handles HTTP replies: a 2xx reply with a body succeeds, 401
 * and 408 map straight to errors, and other codes have their error body parsed as JSON for a
 * "message" string, which picks the error type. onFailure handles thrown transport errors by
 * exception type. Each path through either method invokes the callback exactly once.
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

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateExerciseResponseCallback(val callback: (Result<ExerciseDto>) -> Unit) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val callback = callback
        val code = response.code()
        // The body is read only for successful responses, so result stays null for every error
        // code.
        val result = if (response.isSuccessful) response.body() else null
        if (ExerciseDto::class.java == Unit::class.java && code in 200..299) {
            callback.invoke(Result.success(Unit as ExerciseDto))
        } else {
            //region No data
            if (result == null || code !in 200..299) {
                // A 2xx reply with a null body also reaches this point; being neither 401 nor 408,
                // it goes to the else branch and, lacking a message, usually becomes
                // InvalidResponse.
                val error = when (code) {
                    401 -> AuthenticationError.Unauthorized
                    408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                    else -> {
                        // The error body is read into a string once and kept in json, so the raw
                        // text can travel with the error objects below.
                        val json = response.errorBody()?.string()
                        var jsonElement: JsonElement? = null
                        // A body that is not JSON, whose root is not an object, or whose "message"
                        // is not a string throws here. The exception is recorded in Crashlytics,
                        // and both the message and the parsed element become null.
                        val errorMessage = try {
                            jsonElement = JsonParser.parseString(json)
                            jsonElement?.asJsonObject
                                ?.get("message")?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            jsonElement = null
                            null
                        }
                        //region Error extraction
                        when {
                            // 5xx is checked first, so server errors carry the raw body and any
                            // message without message matching.
                            code in 500..599 -> NetworkServiceError.ServerError(json, errorMessage)
                            errorMessage == null -> NetworkServiceError.InvalidResponse(code, json, jsonElement, null)
                            // This is a case-insensitive prefix match, so a 400 whose message
                            // starts with the unauthorized text, in any case, is treated as
                            // Unauthorized.
                            errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                AuthenticationError.Unauthorized
                            else -> {
                                // Only the message is uppercased, so each raw value must itself be
                                // uppercase to match. A message of "missing_mandatory_fields"
                                // matches only if the raw value is "MISSING_MANDATORY_FIELDS".
                                val specificError = when (errorMessage.uppercase()) {
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
                                    ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> CreateExerciseError.LimitReachedExercise()
                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                    else -> null
                                }
                                if (specificError != null)
                                    // Returning here skips the generic failure call below, so the
                                    // callback fires once.
                                    return callback(Result.failure(specificError))
                                // An unrecognised message keeps the code, body, parsed element and
                                // message for the caller.
                                NetworkServiceError.InvalidResponse(code, json, jsonElement, errorMessage)
                            }
                        }
                        //endregion
                    }
                }
                return callback.invoke(Result.failure(error))
            }
            //endregion

            //region Extract data
            callback.invoke(Result.success(result))
            //endregion
        }
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // A timeout here carries its exception, whereas an HTTP 408 above passes null to Timeout.
        when (t) {
            is UnknownHostException -> callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
