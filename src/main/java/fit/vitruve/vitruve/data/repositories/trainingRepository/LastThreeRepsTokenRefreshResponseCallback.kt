/*
 * Turns a finished Retrofit call for repetitions into one Result for callback. A 2xx response with
 * a body succeeds. Any other response is classified by status code and by the "message" field of a
 * JSON error body. Transport failures are mapped by exception type.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LastThreeRepsTokenRefreshResponseCallback(
	private val callback: (Result<List<RepetitionDto>>) -> Unit
) : Callback<List<RepetitionDto>> {
	override fun onResponse(call: Call<List<RepetitionDto>>, response: Response<List<RepetitionDto>>) {
		val statusCode = response.raw().code
		
		// The body is read only for successful responses, so any non-2xx response leaves this
		// null.
		val responseBodyOrNull: List<RepetitionDto>? = if (response.isSuccessful) response.body() else { null }
		
		if (Unit::class == List::class && statusCode in 200..299) {
			// a Unit body type succeeds without reading the body
			callback.invoke(Result.success(Unit as List<RepetitionDto>))
			return
		}
		
		/**
		 * Success only if the response is successful and has a body, failure otherwise.
		 */
		if (responseBodyOrNull == null || statusCode !in 200..299) {
			// For example, 408 becomes a Timeout with no cause and 401 becomes Unauthorized, and
			// neither reads the error body.
			val networkServiceError: Throwable = when (statusCode) {
				HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
				HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
				else -> {
					val errorBody: String? = response.errorBody()?.string()
					var errorBodyJson: JsonElement? = null
					var errorMessage: String? = null
					
					try {
						// Parsing errors are caught and recorded, which leaves both the JSON and
						// the message null, so classification then falls through to
						// InvalidResponse.
						errorBodyJson = JsonParser.parseString(errorBody)
						errorMessage = errorBodyJson?.asJsonObject?.get("message")?.asString
					} catch (error: Throwable) {
						Firebase.crashlytics.recordException(error)
						errorBodyJson = null
						errorMessage = null
					}
					
					// Any 5xx becomes ServerError, even when a message was extracted. For example,
					// 503 with {"message":"x"} gives ServerError(body, "x").
					if (statusCode in 500..599) {
						NetworkServiceError.ServerError(errorBody, errorMessage)
					} else if (errorMessage == null) {
						NetworkServiceError.InvalidResponse(statusCode, errorBody, errorBodyJson, null)
					} else if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
						AuthenticationError.Unauthorized
					} else {
						// Any other message, such as 404 with "Not found", gives InvalidResponse
						// carrying that message, reported directly here.
						callback.invoke(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBody, errorBodyJson, errorMessage)))
						return
					}
				}
			}
			callback.invoke(Result.failure(networkServiceError))
			return
		}
		
		callback.invoke(Result.success(responseBodyOrNull))
	}
	
	override fun onFailure(call: Call<List<RepetitionDto>>, t: Throwable) {
		// An unresolvable host and a socket timeout get their own connection errors; every other
		// throwable is wrapped as Failure.
		when (t) {
			is UnknownHostException -> {
				callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
			}
			is SocketTimeoutException -> {
				callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
			}
			else -> {
				callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
			}
		}
	}
}
