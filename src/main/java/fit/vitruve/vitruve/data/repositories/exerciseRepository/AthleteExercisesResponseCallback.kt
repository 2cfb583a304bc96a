/*
 * Turns a Retrofit result for the athlete exercise list into a Result for the caller's callback. A
 * 2xx response with a body succeeds. Otherwise the status code decides the error, and for most
 * codes the "message" field of the JSON error body decides it too. 401, 408, 5xx and known message
 * strings each map to their own error type. Transport failures are sorted by exception type, and
 * the callback runs once per response or failure.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AthleteExercisesResponseCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit
): Callback<List<ExerciseDto>> {

    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        // The body is read only for successful responses, so a 2xx without a body falls into the
        // error mapping and, having no message, ends as InvalidResponse.
        val body = if (response.isSuccessful) response.body() else null
        val code = response.raw().code
        if (body != null && code in 200..299) {
            callback(Result.success(body))
        } else {
            val error = when (code) {
                401 -> AuthenticationError.Unauthorized
                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                else -> {
                    // A Retrofit error body can be read only once, so it is kept as a string and
                    // reused for parsing and for the error values.
                    val errorBodyString = response.errorBody()?.string()
                    // The error body is expected to be a JSON object with a "message" field
                    var errorJson: JsonElement? = null
                    val message = try {
                        errorJson = JsonParser.parseString(errorBodyString)
                        errorJson?.asJsonObject?.get("message")?.asString
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        // Reset so that a body which parsed, but was not an object with a string
                        // message, is not passed on as partial JSON.
                        errorJson = null
                        null
                    }
                    when (code) {
                        in 500 .. 599 -> NetworkServiceError.ServerError(errorBodyString, message)
                        else -> {
                            if (message == null) {
                                NetworkServiceError.InvalidResponse(code, errorBodyString, errorJson, null)
                            } else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())){
                                AuthenticationError.Unauthorized
                            }else {
                                // The upper-cased message must equal one of these raw values
                                // exactly; any other message yields null and falls back to an
                                // InvalidResponse that carries the message.
                                val fetchError: FetchExercisesError? = when(message.uppercase()){
                                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->{
                                        FetchExercisesError.ErrorCreatingExercise()
                                    }
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->{
                                        FetchExercisesError.NotEnoughPermissions()
                                    }
                                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->{
                                        FetchExercisesError.UserMustBeAthlete()
                                    }
                                    else -> null
                                }
                                if (fetchError != null) {
                                    callback(Result.failure(fetchError))
                                    // Returns early because the failure has already been
                                    // delivered; falling through would invoke the callback a
                                    // second time.
                                    return
                                } else {
                                    NetworkServiceError.InvalidResponse(code, errorBodyString, errorJson, message)
                                }
                            }
                        }
                    }
                }
            }
            callback(Result.failure(error))
        }
    }

    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        // Host lookup failures and socket timeouts become connection errors that keep their cause;
        // every other throwable is wrapped as a generic failure.
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
