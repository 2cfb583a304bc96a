/*
 * Turns the reply to the Retrofit call that edits a non-custom exercise into a Result for the
 * caller's lambda. A 2xx reply with a body succeeds. Other outcomes become the app's error types,
 * chosen from the status code, from the "message" field in the JSON error body, or from the
 * transport exception. Each path calls the lambda once.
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

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditNoCustomExerciseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
): Callback<ExerciseDto> {
    /**
     * Branches are tried in order: success, then 401, then 408, then error-body parsing. A 2xx
     * reply whose body is null falls through to the error-body path.
     */
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val code = response.raw().code
        // The body is read only when the response is successful, so an error reply can never reach
        // the success branch through a parsed body.
        val body = if(response.isSuccessful) response.body() else null
        // A Unit response type needs no body, only a successful status code
        if(ExerciseDto::class == Unit::class && code in 200..299){
            callback(Result.success(Unit as ExerciseDto))
        }else if(body != null  && code in 200..299){
            callback(Result.success(body))
        }else if (code == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
        }else if (code == 408) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
        }else{
            // The error body is read once as text, and that string is reused in every error built
            // below.
            val errorBody = response.errorBody()?.string()
            var messageElement : JsonElement? = null
            var message : String? = null
            try{
                messageElement = JsonParser.parseString(errorBody)
                // asJsonObject throws when the body is JSON but not an object, for example a bare
                // array. The catch then resets both values to null.
                message = messageElement?.asJsonObject?.get("message")?.asString
            }catch(e: Throwable){
                Firebase.crashlytics.recordException(e)
                messageElement = null
                message = null
            }
            // This check comes before the null-message check, so a 503 with an unparseable body
            // still becomes ServerError, with a null message.
            if(code in 500..599){
                callback(Result.failure(NetworkServiceError.ServerError(errorBody, message)))
                return
            }
            if(message == null){
                // For example, a 404 whose body has no "message" field ends here, keeping the raw
                // body and the parsed element.
                callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, messageElement, null)))
                return
            }
            // This is a case-insensitive prefix match, so any message that starts with the
            // unauthorized text maps to the same error as a 401.
            if(message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())){
                callback(Result.failure(AuthenticationError.Unauthorized))
                return
            }
            // The upper-cased message must equal rawValue exactly as stored. Unmatched messages
            // give null and fall through.
            val error: Throwable? = when(message.uppercase()){
                ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                else -> null
            }
            if (error != null){
                callback(Result.failure(error))
                return
            }
            // A reply whose message is not recognised keeps the code, body, element and message
            // for diagnosis.
            val serverError = NetworkServiceError.InvalidResponse(code, errorBody, messageElement, message)
            callback(Result.failure(serverError))
        }
    }

    /**
     * These are transport failures with no HTTP response. Host lookup failures and socket timeouts
     * get specific connection errors, and anything else is wrapped as a generic failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        if(t is UnknownHostException){
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        }else if(t is SocketTimeoutException){
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        }else{
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
