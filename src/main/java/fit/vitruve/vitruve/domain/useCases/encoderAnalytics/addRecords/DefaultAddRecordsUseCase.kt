/*
 * Turns the repository's callback-based addRecords request into a suspend call and keeps the
 * handle of the latest request so that it can be cancelled. Each execute first cancels any earlier
 * request, then suspends until the callback delivers a Result. A success resumes with the response
 * body, and a failure rethrows its exception in the caller.
 */
package fit.vitruve.vitruve.domain.useCases.encoderAnalytics.addRecords

import android.util.Log

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository.EncoderAnalyticsRepository

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultAddRecordsUseCase(private val encoderAnalyticsRepository: EncoderAnalyticsRepository): AddRecordsUseCase {
    /**
     * Handle of the most recently started request, or null until the first execute.
     */
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(
        token: String,
        addRecordsEntity: AddRecordsEntity,
        encoderId: String
    ): ResponseBody {
        cancelTask()

        return suspendCoroutine { continuation ->
            cancellableTask = encoderAnalyticsRepository.addRecords(token, addRecordsEntity, encoderId) {
                if(it.isSuccess) {
                    // A success that holds a null value would throw NullPointerException here.
                    val data = it.getOrNull()!!
                    Log.e("DefaultAddRecordsUseCase", "SuccessRequest")
                    continuation.resume(data)
                }

                // This runs only for a failed Result, so each callback resumes the continuation
                // exactly once.
                it.exceptionOrNull()?.let {error ->
                    Log.e("DefaultAddRecordsUseCase", "fail : ${error}")
                    continuation.resumeWithException(error)
                }
            }
        }
    }

    /**
     * Does nothing when no request has been started yet.
     */
    override suspend fun cancelTask() {
    cancellableTask?.cancel()
    }
}
