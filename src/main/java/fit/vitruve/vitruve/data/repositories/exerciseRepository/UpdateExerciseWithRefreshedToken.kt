/*
 * Retries an exercise update once a Firebase token refresh has finished. On a refreshed token it
 * registers that token as the FirebaseToken singleton and builds the update call with a Bearer
 * header. It then checks device connectivity with NetworkUtils and backend reachability with
 * AvailabilityRepository, and only after both checks pass does it enqueue the call. The Retrofit
 * response becomes a Result: success with the body, or a typed error chosen from the HTTP code and
 * the JSON message in the error body. If the refresh fails, the callback gets the error that
 * caused the refresh.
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
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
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
 * The error field holds the failure that triggered the refresh, and it is what the callback
 * receives if the refresh fails. The callRef holder is shared with the caller, so the retried call
 * becomes reachable through it.
 */
class UpdateExerciseWithRefreshedToken(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>
) : (Result<String>) -> Unit{
    override fun invoke(tokenRefreshResult: Result<String>) {
        // A Result holds either a value or an exception, so exactly one of this onSuccess block
        // and the onFailure block below runs.
        tokenRefreshResult.onSuccess { refreshedToken ->
            try {
                val updatedPlugin =
                    FirebaseTokenFactory(refreshedToken)
                // The token is registered before any network check, so it stays registered even if
                // the retry below fails early.
                registerSingleton(FirebaseToken::class, updatedPlugin)
                // The call is built with the refreshed token, not the token field. It is not sent
                // until both checks below pass.
                val call = repository.exerciseServiceDataSource.updateExercise(
                    BearerToken(refreshedToken).toString(),
                    exerciseId,
                    updatedFields
                )

                val networkUtils = NetworkUtils()
                // Device connectivity is checked first and synchronously. With no network, the
                // backend check is skipped and NetworkUnavailable is reported.
                if (!networkUtils.isNetworkAvailable()) {
                    val error =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback.invoke(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // The backend check answers asynchronously. The enqueue and all response
                    // handling below therefore run inside its callback, possibly after invoke has
                    // already returned.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            val error =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback.invoke(Result.failure(error))
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<ExerciseDto> {
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>
                            ) {
                                val code = response.raw().code
                                // The body is read only for successful responses. For any other
                                // response it stays null, and the error body is examined instead.
                                val responseModel = if (response.isSuccessful) response.body() else null
                                when {
                                    // Bodiless endpoints report success as Unit
                                    ExerciseDto::class == Unit::class && code in 200..299 -> {
                                        val successResult = Result.success(Unit as ExerciseDto)
                                        callback.invoke(successResult)
                                    }
                                    // A 2xx response whose body is null, such as a 204, matches
                                    // none of the branches before the else. It ends up there and
                                    // becomes an InvalidResponse when no message can be read.
                                    responseModel != null && code in 200..299 -> {
                                        val result = Result.success(responseModel)
                                        callback.invoke(result)
                                    }
                                    code == 401 -> {
                                        val error = AuthenticationError.Unauthorized
                                        callback.invoke(Result.failure(error))
                                    }
                                    // A 408 has no underlying exception, so Timeout gets null
                                    // here, unlike the SocketTimeoutException case in onFailure.
                                    code == 408 -> {
                                        val error =
                                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                        callback.invoke(Result.failure(error))
                                    }
                                    else -> {
                                        // Calling string() consumes the OkHttp error body, so the
                                        // body is read once here and reused for every error built
                                        // below. It is null when there is no error body.
                                        val body = response.errorBody()?.string()
                                        var element: JsonElement? = null
                                        val jsonBody = try {
                                            element = JsonParser.parseString(body)
                                            // For {"message":"x"} this yields x, and a missing
                                            // message key gives null. A body that is not a JSON
                                            // object throws, and the exception is caught below.
                                            element?.asJsonObject?.get("message")?.asString
                                        } catch (t: Throwable) {
                                            Firebase.crashlytics.recordException(t)
                                            // Resetting element discards anything parsed before
                                            // asJsonObject failed, so errors built below never
                                            // carry a partly read element.
                                            element = null
                                            null
                                        }
                                        when (code) {
                                            in 500..599 -> {
                                                val error =
                                                    NetworkServiceError.ServerError(body, jsonBody)
                                                callback.invoke(Result.failure(error))
                                            }
                                            else -> {
                                                if (jsonBody == null) {
                                                    val error = NetworkServiceError.InvalidResponse(
                                                        code,
                                                        body,
                                                        element,
                                                        null
                                                    )
                                                    callback.invoke(Result.failure(error))
                                                } else {
                                                    // The Unauthorized check is a case-insensitive
                                                    // prefix match. A message that begins with that text
                                                    // and goes on with more detail still maps to
                                                    // AuthenticationError.Unauthorized.
                                                    if (jsonBody.uppercase()
                                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                                    ) {
                                                        val error = AuthenticationError.Unauthorized

                                                        callback.invoke(Result.failure(error))
                                                    } else {
                                                        val backendError =
                                                            when (jsonBody.uppercase()) {
                                                                ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                                                ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> UpdateExercisesError.MaxFavouritesReached()

                                                                else -> null
                                                            }
                                                        if (backendError != null) {
                                                            callback.invoke(Result.failure(backendError))
                                                        } else {
                                                            // An unrecognised message keeps the code, raw body,
                                                            // parsed element and message in the InvalidResponse,
                                                            // so callers can still inspect them.
                                                            callback.invoke(
                                                                Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        code,
                                                                        body,
                                                                        element,
                                                                        jsonBody
                                                                    )
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                // Transport failures are classified by exception type. An
                                // unresolvable host and a socket timeout each get their own
                                // ConnectionFailure, and any other exception is wrapped in
                                // NetworkServiceError.Failure.
                                when (t) {
                                    is UnknownHostException -> {
                                        val error =
                                            NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                        callback.invoke(Result.failure(error))
                                    }
                                    is SocketTimeoutException -> {
                                        val error =
                                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                        callback.invoke(Result.failure(error))
                                    }
                                    else -> {
                                        callback.invoke(
                                            Result.failure(
                                                NetworkServiceError.Failure(
                                                    t
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                        })
                    }
                }
                // This runs right after the backend check is requested, without waiting for its
                // answer, and also when there is no network. So callRef points at the new call
                // even if that call is never enqueued.
                callRef.element = call
            } catch (throwable: Throwable) {
                callback.invoke(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }
        tokenRefreshResult.onFailure { throwable ->
            Log.e("retrofit", "Could not refresh token")
            // The callback receives the original error that prompted the refresh. The refresh
            // failure itself is not passed on.
            callback.invoke(Result.failure(error))
        }
    }
}
