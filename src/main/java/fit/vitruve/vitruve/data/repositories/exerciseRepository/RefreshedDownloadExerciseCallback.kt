/*
 * Maps the result of the download call made after a token refresh into a Result<Unit> for the
 * supplied callback, using the same status and message rules as DownloadExerciseCallback. Success,
 * 401 and 408 are decided by status alone. Other codes parse the error body for a "message" field
 * that selects a server, authentication, exercise-specific or invalid-response error.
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

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefreshedDownloadExerciseCallback(
    private val callback: (Result<Unit>) -> Unit
) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val code = response.raw().code
        if (code in 200..299) {
            callback(Result.success(Unit))
            return
        }

        // A 401 is reported as Unauthorized directly, without reading the body.
        if (code == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        // A 408 becomes a timeout with no cause exception, unlike the SocketTimeoutException case
        // in onFailure.
        if (code == 408) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            return
        }

        val errorBody = response.errorBody()?.string()
        var json: JsonElement? = null
        val message = try {
            json = JsonParser.parseString(errorBody)
            json?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            json = null
            null
        }

        if (code in 500..599) {
            callback(Result.failure(NetworkServiceError.ServerError(errorBody, message)))
            return
        }

        // Without a message, the parsed JSON (or null) and the raw body are kept so the caller can
        // inspect them.
        if (message == null) {
            callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, json, null)))
            return
        }

        // Both sides are uppercased, so the prefix test ignores case: a message that starts with
        // the unauthorized text and adds detail still maps here.
        if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        // Unlike the prefix test above, these need the whole uppercased message to equal the known
        // text, and all other messages fall through.
        val nestedError = when (message.uppercase()) {
            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
            ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
            ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
            else -> null
        }
        if (nestedError != null) {
            callback(Result.failure(nestedError))
            return
        }

        callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, json, message)))
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
