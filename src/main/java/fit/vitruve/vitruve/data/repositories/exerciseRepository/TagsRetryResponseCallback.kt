/*
 * Maps the tags request re-sent through TagsRetryAvailabilityCallback into a single Result for the
 * stored callback, using the same status ladder as TagsResponseCallback. This class never asks for
 * another token, so a 401 here is final and the caller gets Unauthorized directly. onResponse
 * handles any HTTP reply and onFailure handles a request that got none. Every branch of both
 * methods calls the callback exactly once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Procesador de respuestas de tags para la llamada reenviada tras la renovación de token
 *
 * No intenta ninguna renovación adicional de token.
 *
 * **Casos:**
 * - **Éxito (200-299)**: Cuerpo de la respuesta
 * - **401**: UNAUTHORIZED
 * - **408**: Error de conexión por timeout
 * - **ServerError**: Errores del servidor (5xx)
 * - **InvalidResponse**: Otras respuestas; los errores al parsear el cuerpo se registran en Crashlytics
 */
internal class TagsRetryResponseCallback(
    private val callback: (Result<ExerciseTag>) -> Unit
) : Callback<ExerciseTag> {
    override fun onResponse(call: Call<ExerciseTag>, response: Response<ExerciseTag>) {
        val code = response.raw().code
        // success is null for every non-2xx code, because a body is read only when the response is
        // successful.
        val success = if (response.isSuccessful) response.body() else null
        when {
            // This compares the KClass of ExerciseTag with Unit. When they match, a 2xx needs no
            // body to succeed.
            ExerciseTag::class == Unit::class && (200..299).contains(code) -> {
                @Suppress("UNCHECKED_CAST")
                val successResult = Unit as ExerciseTag
                callback(Result.success(successResult))
            }

            // A 2xx with a null body skips this branch. It falls to the error branch below and
            // ends as InvalidResponse carrying the 2xx code.
            success != null && (200..299).contains(code) -> {
                callback(Result.success(success))
            }

            code == 401 -> {
                callback(Result.failure(AuthenticationError.Unauthorized))
            }

            code == 408 -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }

            else -> {
                // A response body can be read only once, so the string is kept and reused in every
                // error built below.
                val errorBody = response.errorBody()?.string()
                var errorMessage: String? = null
                var jsonElement: JsonElement? = null
                try {
                    jsonElement = JsonParser.parseString(errorBody)
                    // get returns null for a missing key, which leaves errorMessage null. A
                    // message that is a JSON null or an object makes asString throw, and control
                    // goes to the catch.
                    errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                } catch (t: Throwable) {
                    // Parse failures are only recorded, not rethrown, so the response still
                    // reaches the callback.
                    Firebase.crashlytics.recordException(t)
                    jsonElement = null
                    errorMessage = null
                }

                when {
                    // This is checked first, so the message prefix test below applies only to
                    // non-5xx codes such as 400 or 403.
                    code in 500..599 -> {
                        callback(Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage)))
                    }

                    errorMessage != null -> {
                        when {
                            // Compares upper-cased forms under Locale.ROOT. A message that begins
                            // with the raw value of ErrorMessage.UNAUTHORIZED, in any case,
                            // becomes Unauthorized.
                            errorMessage.uppercase(Locale.ROOT)
                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> {
                                callback(Result.failure(AuthenticationError.Unauthorized))
                            }

                            else -> {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBody,
                                            jsonElement,
                                            errorMessage
                                        )
                                    )
                                )
                            }
                        }
                    }

                    else -> {
                        callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorBody,
                                    jsonElement,
                                    null
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * UnknownHostException and SocketTimeoutException get their own connection errors. Any other
     * throwable is wrapped as Failure.
     */
    override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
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
