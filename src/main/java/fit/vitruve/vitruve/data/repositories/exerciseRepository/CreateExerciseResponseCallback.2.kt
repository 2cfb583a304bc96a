/*
 * Turns the outcome of an asynchronous Retrofit ExerciseDto call into a Result handed to the
 * callback, once per Retrofit callback. A reply succeeds only with a 2xx status and a non-null
 * body. Other replies are classified by status code, then by the JSON "message" field of the error
 * body, which can map to AuthenticationError or CreateExerciseError values. onFailure covers calls
 * that got no HTTP reply at all.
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

internal class CreateExerciseResponseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
) : Callback<ExerciseDto> {
    
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // Retrofit's isSuccessful means 200..299, so body() is read only for those codes.
        val responseCode = response.raw().code
        val callbackValue: ExerciseDto? = when {
            response.isSuccessful -> response.body()
            else -> null
        }
        
        callback(
            when {
                // Both checks are needed: a 2xx reply may still have a null body, and that case is
                // reported as an error rather than as a success with no value.
                callbackValue == null || !(responseCode in 200..299) -> {
                    val error: Throwable =
                        when (responseCode) {
                            // 401 is decided by the status alone, before the error body is read.
                            401 -> AuthenticationError.Unauthorized
                            
                            408 -> NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(
                                    throwable = null
                                )
                            )
                            
                            else -> { // any other unsuccessful response
                                // OkHttp's string() consumes the body, so it is read once here and
                                // the same text is reused for every error built below.
                                val errorBody: String? = response.errorBody()?.string()
                                var error: String? = null
                                var jsonObject: JsonElement? = null
                                // A parse failure, or a top-level value that is not a JSON object
                                // (asJsonObject throws), is caught and leaves both error and
                                // jsonObject null; an object without a message key keeps
                                // jsonObject but leaves error null.
                                try {
                                    jsonObject = JsonParser.parseString(errorBody)
                                    error = jsonObject?.asJsonObject?.get("message")?.asString
                                } catch (exception: Throwable) {
                                    Firebase.crashlytics.recordException(exception)
                                    jsonObject = null
                                }
                                
                                when {
                                    // A 5xx status wins over the message, so 503 with any body
                                    // becomes ServerError carrying the raw text and whatever
                                    // message was read.
                                    responseCode in 500..599 -> NetworkServiceError.ServerError(
                                        body = errorBody,
                                        error = error
                                    )
                                    
                                    // For example, 400 with body {"code":1} parses but has no
                                    // message, giving InvalidResponse(400, that text, the parsed
                                    // object, null).
                                    error == null -> NetworkServiceError.InvalidResponse(
                                        responseCode,
                                        errorBody,
                                        jsonObject,
                                        error
                                    )
                                    
                                    // This is a prefix match, case-insensitive on both sides, so
                                    // any message beginning with the UNAUTHORIZED text maps to
                                    // Unauthorized, even on a 400.
                                    error.uppercase()
                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized
                                    
                                    else -> when (error.uppercase()) {
                                        // Only the message is uppercased here, and each raw value
                                        // is compared as it stands; no match yields null, and the
                                        // elvis below turns that into InvalidResponse with the
                                        // message kept.
                                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
                                        ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> CreateExerciseError.LimitReachedExercise()
                                        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                        else -> null
                                    } ?: NetworkServiceError.InvalidResponse(
                                        responseCode,
                                        errorBody,
                                        jsonObject,
                                        error
                                    )
                                }
                            }
                        }
                    Result.failure(error)
                }
                
                else -> {
                    Result.success(callbackValue)
                }
            }
        )
    }
    
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }

}
