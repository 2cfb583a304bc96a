/*
 * Retries an edit of a custom exercise once a token refresh has finished. When the refresh
 * succeeds, it first registers a provider for the new token. It then builds the edit call through
 * the repository's data source and checks device network and backend availability. Only then does
 * it enqueue the call, and it maps the HTTP status and any error-body message to a Result for the
 * stored callback. The built call is stored in callRef, and when the refresh fails, the caller
 * receives the original error instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Instances are passed wherever a (Result<String>) -> Unit is expected, and invoking one with the
 * refresh outcome runs the whole retry; error is what gets reported if the refresh itself failed.
 */
class EditCustomExerciseTokenRefresh (
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto
) : (Result<String>) -> Unit
{
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // The new token is registered before the call is built, so later lookups of
                // FirebaseToken return the refreshed value.
                registerSingleton(FirebaseToken::class, NewFirebaseToken(newToken))

                // The call is only built here and runs later through enqueue; it is created even
                // when the network turns out to be unavailable.
                val call = repository.exerciseServiceDataSource.editCustomExercise(BearerToken(newToken).toString(), exerciseId, updateCustomExerciseDto)

                // No request is sent without device network, and the callback gets
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).apply {
                        isAvailable { available ->
                            if (!available) return@isAvailable callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))

                            call.enqueue(object : Callback<ExerciseDto> {
                                override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
                                    // The status comes from the raw HTTP response, and the body is
                                    // read only for successful responses.
                                    val status = response.raw().code
                                    val element: ExerciseDto? = if (response.isSuccessful) response.body() else null
                                    if ((ExerciseDto::class == Unit::class) && (status in 200..299)) return@onResponse callback(Result.success(Unit as ExerciseDto))
                                    // A 2xx response whose body is null is not treated as success
                                    // and falls through to the error mapping below.
                                    if (element != null && status in 200..299) return@onResponse callback(Result.success(element))
                                    // 401 and 408 are decided by status alone, before the error
                                    // body is read.
                                    if (status == 401) return@onResponse callback(Result.failure(AuthenticationError.Unauthorized))
                                    if (status == 408) return@onResponse callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                    // string() consumes the error body, so it is read once here
                                    // and reused for every error built below.
                                    val errorBody = response.errorBody()?.string()
                                    // Any parsing failure discards both the parsed JSON and the message
                                    var jsonError: JsonElement? = null
                                    // errorMsg is the "message" field of a JSON object body; it
                                    // becomes null when the field is missing or when parsing or
                                    // conversion throws.
                                    val errorMsg = try {
                                        jsonError = JsonParser.parseString(errorBody)
                                        jsonError?.asJsonObject?.get("message")?.asString
                                    } catch (ex: Throwable) {
                                        Firebase.crashlytics.recordException(ex)
                                        jsonError = null
                                        null
                                    }
                                    // Any 5xx becomes ServerError whatever its message, so server
                                    // messages are never mapped to domain errors.
                                    if (status in 500..599) return@onResponse callback(Result.failure(NetworkServiceError.ServerError(errorBody, errorMsg)))
                                    // A non-5xx response without a readable message is reported
                                    // together with its raw body and any parsed JSON.
                                    if (errorMsg == null) return@onResponse callback(Result.failure(NetworkServiceError.InvalidResponse(status, errorBody, jsonError, null)))
                                    // This is a case-insensitive prefix match, so a message that
                                    // starts with the unauthorized text maps to Unauthorized even
                                    // with more text after it.
                                    if (errorMsg.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) return@onResponse callback(Result.failure(AuthenticationError.Unauthorized))
                                    // Only the message is upper-cased, so a match requires each
                                    // rawValue to already be upper case; unknown messages end as a
                                    // generic InvalidResponse that carries the message.
                                    val mappedError: Throwable? =
                                        when (errorMsg.uppercase()) {
                                            ErrorMessage.NO_EXERCISE_DATA.rawValue     -> UpdateExercisesError.NoExerciseData()
                                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                            ErrorMessage.EXERCISE_NOT_FOUND.rawValue    -> UpdateExercisesError.ExerciseNotFound()
                                            ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue   -> CreateExerciseError.MaxFavoritesCount
                                            else -> null
                                        }
                                    if (mappedError != null) return@onResponse callback(Result.failure(mappedError))
                                    callback(Result.failure(NetworkServiceError.InvalidResponse(status, errorBody, jsonError, errorMsg)))
                                }
                                // These are transport failures with no HTTP response, split into
                                // host resolution, timeout and any other failure.
                                override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }
                }
                // The call built with the new token is stored so that the holder of callRef can
                // reach it.
                callRef.element = call
            } catch (ex: Throwable) {
                // Any exception thrown while building or scheduling the request is reported as
                // Failure and recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }
        // A failed refresh does not retry, and the caller gets the original error that triggered
        // the refresh.
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
