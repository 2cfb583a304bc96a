/*
 * Turns the outcome of an enqueued tags request into exactly one Result for the stored callback.
 * TagsAvailabilityCallback enqueues this class once the backend reports it is available, and
 * TagsTokenCallback reaches that path after a token refresh. onResponse tests the status in a
 * fixed order: success, 401, 408, then the parsed error body. onFailure covers requests that got
 * no HTTP reply.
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
 * Procesador de respuestas del endpoint de tags
 *
 * Este callback convierte la respuesta HTTP del endpoint de tags en un [Result] y lo entrega al callback.
 *
 * **Tipos de respuesta:**
 * - **Success (200-299)**: Cuerpo de la respuesta
 * - **Authentication Error (401)**: Token inválido o expirado
 * - **Timeout Error (408)**: Tiempo de espera agotado
 * - **Server Error (500-599)**: Fallos internos del servidor
 * - **Invalid Response**: Otros códigos; si el campo "message" empieza por UNAUTHORIZED se trata como error de autenticación
 *
 * **Estructura de respuesta de error esperada:**
 * ```json
 * {
 *   "message": "Descripción del error"
 * }
 * ```
 *
 * Los errores al parsear el cuerpo de error se registran en Firebase Crashlytics.
 */
internal class TagsResponseCallback(
    private val callback: (Result<ExerciseTag>) -> Unit
) : Callback<ExerciseTag> {

    override fun onResponse(call: Call<ExerciseTag>, response: Response<ExerciseTag>) {
        val code = response.raw().code
        // Retrofit gives a body only for successful responses, so a 2xx with an empty body leaves
        // this null and skips both success branches.
        val success = if (response.isSuccessful) response.body() else null

        when {
            // This holds only when ExerciseTag is the same class as Unit. In that case any 2xx
            // succeeds without needing a body.
            ExerciseTag::class == Unit::class && (200..299).contains(code) -> {
                @Suppress("UNCHECKED_CAST")
                val successResult = Unit as ExerciseTag
                callback(Result.success(successResult))
            }

            success != null && (200..299).contains(code) -> {
                callback(Result.success(success))
            }

            // 401 is handled before the error body is read, so its body is never parsed.
            code == 401 -> {
                callback(Result.failure(AuthenticationError.Unauthorized))
            }

            code == 408 -> {
                // A 408 arrives as a response, not an exception, so there is no throwable to
                // attach to Timeout.
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            }

            else -> {
                // Every other code reaches this branch, including a 2xx with a null body. For that
                // case errorBody is null, so parsing throws and the request ends as
                // InvalidResponse with the 2xx code.
                val errorBody = response.errorBody()?.string()
                var errorMessage: String? = null
                var jsonElement: JsonElement? = null
                // Anything thrown while parsing or reading message is caught, such as non-JSON
                // text, a non-object root or a JSON null message. A missing message key just
                // leaves errorMessage null.
                try {
                    jsonElement = JsonParser.parseString(errorBody)
                    errorMessage = jsonElement?.asJsonObject?.get("message")?.asString
                } catch (t: Throwable) {
                    Firebase.crashlytics.recordException(t)
                    // This is cleared even when parsing succeeded and only the message lookup
                    // failed, so no partly read element is passed on.
                    jsonElement = null
                    errorMessage = null
                }

                when {
                    // 5xx is tested before the message, so a 500 whose message starts with the
                    // unauthorized value still ends as ServerError.
                    code in 500..599 -> {
                        callback(Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage)))
                    }

                    errorMessage != null -> {
                        when {
                            // This is a case-insensitive prefix test. Locale.ROOT keeps casing the
                            // same under every locale. For example, a 403 whose message starts
                            // with that raw value becomes Unauthorized instead of InvalidResponse.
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
                        // Here parsing failed or the body had no message. The code, raw body and
                        // any parsed element are still passed on.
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
