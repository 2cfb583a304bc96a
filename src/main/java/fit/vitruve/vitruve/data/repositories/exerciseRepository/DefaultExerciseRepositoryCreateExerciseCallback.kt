/*
 * Turns the Retrofit outcome of a create-exercise request into a Result and passes it to the
 * caller's callback. onResponse sorts by HTTP status first, then parses the error body as JSON to
 * read a "message" field and maps known messages to CreateExerciseError cases. onFailure maps
 * transport exceptions to connection errors. When the outcome is Unauthorized, or InvalidResponse
 * with code 401 or 5xx, the callback is not invoked here. Instead, the injected
 * FirebaseAuthenticationDataSource refreshes the token, handing a CreateExerciseAfterTokenRefresh
 * that carries the callback, callRef, error and original request data.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds everything a retry after token refresh needs: the request inputs (token, userId,
 * newExerciseDto), the repository and the shared callRef.
 */
class DefaultExerciseRepositoryCreateExerciseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseDto: NewExerciseDto,
): Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The status comes from the raw OkHttp response, so it is known even when the body is
        // null.
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        val result: Result<ExerciseDto> = when {
            ExerciseDto::class.java == Unit::class.java && code in 200..299 ->
                Result.success(Unit as ExerciseDto)
            // The first matching branch wins. A 2xx with a null body drops to the error-parsing
            // branch: for example, a 204 with no error body gives a null message and becomes
            // InvalidResponse(204, null, null, null).
            body != null && code in 200..299 ->
                Result.success(body)
            // 401 and 408 are matched before the error body is read, so their message is never
            // parsed.
            code == 401 ->
                Result.failure(AuthenticationError.Unauthorized)
            code == 408 ->
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            else -> {
                // The error body is read once here and reused for every failure built below. It
                // may be null.
                val errorBodyStr = response.errorBody()?.string()
                // A body that is not a JSON object with a "message" leaves both the element and the message null
                var element: JsonElement? = null
                val message: String? = try {
                    element = JsonParser.parseString(errorBodyStr)
                    element?.asJsonObject?.get("message")?.asString
                } catch (t: Throwable) {
                    // Any parse or type failure is recorded to Crashlytics and swallowed. The
                    // element is cleared so that a parsed non-object is not reported.
                    Firebase.crashlytics.recordException(t)
                    element = null
                    null
                }
                when {
                    // 5xx is tested before the message, so server errors keep the raw body even
                    // when no message could be read.
                    code in 500..599 ->
                        Result.failure(NetworkServiceError.ServerError(errorBodyStr, message))
                    message == null ->
                        Result.failure(NetworkServiceError.InvalidResponse(code, errorBodyStr, element, null))
                    // Prefix match with both sides uppercased, so "Unauthorized: token expired"
                    // also counts as unauthorized.
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                        Result.failure(AuthenticationError.Unauthorized)
                    else -> {
                        // Exact match: the uppercased message is compared to each rawValue as it
                        // stands.
                        val disambiguationError = when (message.uppercase()) {
                            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                CreateExerciseError.MissingMandatoryFields
                            ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue ->
                                CreateExerciseError.LimitReachedExercise()
                            ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                CreateExerciseError.MaxCustomTagsForUser
                            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                CreateExerciseError.MaxFavoritesCount
                            else -> null
                        }
                        if (disambiguationError != null) {
                            Result.failure(disambiguationError)
                        } else {
                            // Unrecognised messages keep the code, body, parsed element and
                            // message for the caller.
                            Result.failure(NetworkServiceError.InvalidResponse(code, errorBodyStr, element, message))
                        }
                    }
                }
            }
        }
        
        val error = result.exceptionOrNull()
        if (error == null) {
            // Success case
            callback(result)
        } else if (error is AuthenticationError.Unauthorized || 
                   (error is NetworkServiceError.InvalidResponse && 
                    (error.httpCode == 401 || error.httpCode in 500..599))) {
            // The dependency is looked up only when a refresh is needed. From here, the retry
            // object decides what reaches the callback.
            val authDataSource = getInjected(FirebaseAuthenticationDataSource::class)
            authDataSource.refreshToken(
                true,
                CreateExerciseAfterTokenRefresh(callback, callRef, error, repository, token, userId, newExerciseDto)
            )
        } else {
            // Other errors
            callback(result)
        }
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // Every throwable becomes a failure: an unresolvable host, a socket timeout, or a generic
        // Failure wrapping anything else.
        val result: Result<ExerciseDto> = when(t) {
            is UnknownHostException -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            is SocketTimeoutException -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            else -> Result.failure(NetworkServiceError.Failure(t))
        }
        
        val error = result.exceptionOrNull()
        if (error == null) {
            // Success case
            return
        } else if (error is AuthenticationError.Unauthorized || 
                   (error is NetworkServiceError.InvalidResponse && 
                    (error.httpCode == 401 || error.httpCode in 500..599))) {
            val authDataSource = getInjected(FirebaseAuthenticationDataSource::class)
            authDataSource.refreshToken(
                true,
                CreateExerciseAfterTokenRefresh(callback, callRef, error, repository, token, userId, newExerciseDto)
            )
        } else {
            // Other errors
            callback(result)
        }
    }
}
