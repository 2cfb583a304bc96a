/*
 * Retries an edit of a non-custom exercise after a token refresh, then turns the outcome into a
 * Result for the caller's callback. When the refresh succeeds, it stores the new token, builds the
 * call from the repository's data source, and checks device network and then backend availability
 * before enqueuing. HTTP responses are mapped to the exercise DTO, typed domain errors or
 * NetworkServiceError variants. Transport failures are mapped in a similar way. The built call is
 * written to callRef, and a failed refresh forwards the original error that was passed in.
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
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Used as the completion of a token refresh. The callback receives the final outcome, and error is
 * the earlier failure that is reported again when the refresh itself fails.
 */
internal class EditNoCustomExerciseTokenHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val dto: UpdateNoCustomExerciseDto
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Stores the refreshed token as the FirebaseToken singleton before the retried
                // call is built.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }

                // Builds the Retrofit call with the new bearer header. Nothing is sent until
                // enqueue runs below.
                val call = with(repository) {
                    exerciseServiceDataSource.editNoCustomExercise(
                        BearerToken(newToken).toString(),
                        exerciseId,
                        dto
                    )
                }

                // The device network check runs first and then the asynchronous backend check. A
                // failure of the first gives NetworkUnavailable and a failure of the second gives
                // BackendServerUnreachable.
                if (NetworkUtils().isNetworkAvailable()) {
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (isAvailable) {

                            call.enqueue(object : Callback<ExerciseDto> {
                                override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
                                    // The status code is taken from the raw response, and the body
                                    // is read only for successful responses.
                                    val code = response.raw().code
                                    val body = if (response.isSuccessful) response.body() else null

                                    val handledResult = when {
                                        ExerciseDto::class == Unit::class && code in 200..299 -> {
                                            Result.success(Unit as ExerciseDto)
                                        }
                                        // A 2xx response with a null body does not match here. It
                                        // falls into the error handling and, with no message to
                                        // read, ends as InvalidResponse.
                                        body != null && code in 200..299 -> {
                                            Result.success(body)
                                        }
                                        else -> {
                                            // A 401 or 408 response is reported before the error
                                            // body is read. The return leaves onResponse, so the
                                            // callback at the end is skipped.
                                            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                val error = AuthenticationError.Unauthorized
                                                callback(Result.failure(error))
                                                return
                                            }
                                            if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                                                val error = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                                callback(Result.failure(error))
                                                return
                                            }

                                            // The error body is read once into a string and reused
                                            // for parsing and for the error payloads.
                                            val errorBodyString = response.errorBody()?.string()

                                            var backendMessage: JsonElement? = null

                                            var resultMessage: String? = null

                                            // Invalid JSON, a non-object root or a non-string
                                            // message all throw here. The exception is recorded
                                            // and both values stay null, so the code falls back to
                                            // the generic errors below.
                                            try {
                                                backendMessage = JsonParser.parseString(errorBodyString)
                                                resultMessage = backendMessage?.asJsonObject?.get("message")?.asString

                                            } catch (e: Throwable) {
                                                Firebase.crashlytics.recordException(e)
                                                backendMessage = null
                                                resultMessage = null
                                            }

                                            // Handle specific edge-case errors
                                            if (code in 500..599) {
                                                val error = NetworkServiceError.ServerError(errorBodyString, resultMessage)
                                                callback(Result.failure(error))
                                                return

                                            }

                                            // With no readable message, InvalidResponse carries
                                            // the code and raw body.
                                            if (resultMessage == null) {
                                                val error = NetworkServiceError.InvalidResponse(code, errorBodyString, backendMessage, resultMessage)
                                                callback(Result.failure(error))
                                                return

                                            }

                                            // Only the unauthorized check uppercases both sides
                                            // and compares by prefix. For example, the message
                                            // "unauthorized: expired" matches if the raw value
                                            // starts with "unauthorized". The other cases compare
                                            // the uppercased message with rawValue unchanged, so
                                            // they match only when that raw value is itself
                                            // uppercase.
                                            val handledError = when {
                                                resultMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                                    AuthenticationError.Unauthorized
                                                resultMessage.uppercase() == ErrorMessage.NO_EXERCISE_DATA.rawValue ->
                                                    UpdateExercisesError.NoExerciseData()
                                                resultMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                                    UpdateExercisesError.NotEnoughPermissions()
                                                resultMessage.uppercase() == ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
                                                    UpdateExercisesError.ExerciseNotFound()
                                                resultMessage.uppercase() == ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                                    CreateExerciseError.MaxCustomTagsForUser
                                                resultMessage.uppercase() == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                                    CreateExerciseError.MaxFavoritesCount
                                                else -> null
                                            }


                                            // A message that matches none of the known values is
                                            // still reported, as InvalidResponse.
                                            if (handledError == null) {
                                                val error = NetworkServiceError.InvalidResponse(code, errorBodyString, backendMessage, resultMessage)
                                                callback(Result.failure(error))
                                                return

                                            }

                                            // Only a recognised domain error reaches this point,
                                            // and it becomes handledResult, which is passed to the
                                            // callback below.
                                            Result.failure(handledError)
                                        }
                                    }

                                    callback(handledResult)
                                }

                                // Transport exceptions are mapped by type: an unresolvable host
                                // and a socket timeout become ConnectionError variants, and
                                // anything else is wrapped as Failure.
                                override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                    val error = when (t) {
                                        is UnknownHostException ->
                                            NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                        is SocketTimeoutException ->
                                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                        else -> NetworkServiceError.Failure(t)
                                    }
                                    callback(Result.failure(error))
                                }
                            })
                        } else {
                            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(error))
                        }
                    }
                } else {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                }

                // The call is stored even when the checks above keep it from being enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception while building or starting the request is reported as Failure and
                // then recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh never reaches the block above. Here the original error is forwarded
        // instead of the refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
