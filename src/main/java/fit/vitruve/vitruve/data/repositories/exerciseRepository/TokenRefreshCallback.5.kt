/*
 * Retries creating an exercise from a template once a token refresh has finished, and reports the
 * outcome through the caller's callback. The refresh result comes in through invoke. On success,
 * the new token is registered and used to build a fresh request. The request is sent only after
 * the device network check and the AvailabilityRepository check both pass. The response or
 * transport failure is then mapped onto the app's error types. The new call is stored in the
 * shared reference, and a failed refresh reports the original error instead.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor holds the original request inputs (user id and template DTO) and the original
 * failure in error. callRef is a holder shared with the code that made the first call, so it can
 * see whichever call is current.
 */
class CreateExerciseFromTemplateTokenRefreshCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseFromTemplateDto: NewExerciseFromTemplateDto,
) : (Result<String>) -> Unit {
    /**
     * Runs at most one of the two branches, because a Result is either a success or a failure. On
     * the success path, callback is invoked once per outcome.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                val newToken = result.getOrThrow()
                // Registers the refreshed token before the retried request is built. The request
                // itself uses newToken directly.
                registerSingleton { FirebaseToken(newToken) }

                // This only creates the Retrofit call and sends nothing. Sending happens through
                // enqueue, and only after both availability checks pass.
                val newCall =
                    repository.exerciseServiceDataSource.createExerciseFromTemplate(
                        BearerToken(newToken).toString(),
                        userId,
                        newExerciseFromTemplateDto,
                    )
                // Without a network, the call fails with NetworkUnavailable and is never enqueued.
                // It is still stored in callRef further down.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // The backend reachability answer arrives through a lambda. Only a true answer
                    // leads to the request being sent.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (isAvailable) {
                            newCall.enqueue(
                                object : Callback<ExerciseDto> {
                                    override fun onResponse(
                                        call: Call<ExerciseDto>,
                                        response: Response<ExerciseDto>,
                                    ) {
                                        // The HTTP status from the raw OkHttp response drives
                                        // every branch below.
                                        val code = response.raw().code
                                        val body = if (response.isSuccessful) response.body() else null
                                        @Suppress("UNCHECKED_CAST")

                                        if (ExerciseDto::class == Unit::class && code in 200..299) {
                                            callback(Result.success(Unit as ExerciseDto))
                                            return
                                        }

                                        // Success requires both a non-null body and a 2xx status.
                                        // Any other combination falls through to the error
                                        // mapping.
                                        if (body != null && code in 200..299) {
                                            callback(Result.success(body))
                                            return
                                        }

                                        // A 401 or 408 status is mapped without reading the error
                                        // body. A 408 carries no cause, unlike a socket timeout in
                                        // onFailure.
                                        val networkError: Throwable =
                                            when (code) {
                                                401 -> AuthenticationError.Unauthorized
                                                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                                else -> {
                                                    // 1) Save error body once
                                                    val raw = response.errorBody()?.string()

                                                    // 2) Parse defensively
                                                    val (errorMessage, apiMessage) =
                                                        try {
                                                            // The first value of the pair is the whole parsed
                                                            // JSON element, and the second is the string under
                                                            // the "message" key. If parsing or field access
                                                            // throws, the exception is recorded and both values
                                                            // become null.
                                                            val json: JsonElement? = JsonParser.parseString(raw)
                                                            val err = json?.asJsonObject?.get("message")?.asString
                                                            Pair(json, err)
                                                        } catch (e: Throwable) {
                                                            Firebase.crashlytics.recordException(e)
                                                            Pair(null, null)
                                                        }

                                                    when {
                                                        // Any 5xx status becomes ServerError whatever its
                                                        // message, so a 503 carrying a known message is
                                                        // still a ServerError.
                                                        code in 500..599 -> NetworkServiceError.ServerError(rawJson = raw, message = apiMessage)
                                                        // When a non-5xx body has no readable message, the
                                                        // result is InvalidResponse, which keeps the raw
                                                        // text and the parsed JSON for diagnosis.
                                                        apiMessage == null ->
                                                            NetworkServiceError.InvalidResponse(
                                                                code = code,
                                                                rawJson = raw,
                                                                parsed = errorMessage,
                                                                apiMessage = null,
                                                            )

                                                        // This is a prefix match with both sides
                                                        // upper-cased. The three checks below compare the
                                                        // upper-cased message to each raw value exactly as
                                                        // it is stored.
                                                        apiMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                                            AuthenticationError.Unauthorized

                                                        apiMessage.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                                            CreateExerciseError.MissingMandatoryFields

                                                        apiMessage.uppercase() == ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                                            CreateExerciseError.MaxCustomTagsForUser

                                                        apiMessage.uppercase() == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                                            CreateExerciseError.MaxFavoritesCount

                                                        else ->
                                                            NetworkServiceError.InvalidResponse(
                                                                code = code,
                                                                rawJson = raw,
                                                                parsed = errorMessage,
                                                                apiMessage = apiMessage,
                                                            )
                                                    }
                                                }
                                            }

                                        // Every response that did not return early reports exactly
                                        // one failure here.
                                        callback(Result.failure(networkError))
                                    }

                                    override fun onFailure(
                                        call: Call<ExerciseDto>,
                                        t: Throwable,
                                    ) {
                                        // Transport failures split into host resolution errors,
                                        // socket timeouts (which keep the exception) and a generic
                                        // Failure for anything else.
                                        val error =
                                            when (t) {
                                                is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                                is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                                else -> NetworkServiceError.Failure(t)
                                            }
                                        callback(Result.failure(error))
                                    }
                                },
                            )
                        } else {
                            // The backend is reported as unreachable, and the built call is never
                            // sent.
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                }
                // Storing the call lets the holder of the shared reference work with the retried
                // request rather than the first one.
                callRef.element = newCall
            } catch (e: Throwable) {
                // This catches only exceptions thrown while the retry is set up in this block,
                // such as in getOrThrow, building the call or the dependency lookup. Each one is
                // reported as Failure and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh hands the caller the original failure held in error, not the refresh
        // exception, so the caller sees the error that triggered the refresh.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
