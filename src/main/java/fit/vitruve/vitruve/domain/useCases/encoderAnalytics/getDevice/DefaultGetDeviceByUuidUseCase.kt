/*
 * Wraps the repository's callback-based device lookup in a suspend function. execute first cancels
 * the task stored by the previous call, then starts a new lookup and keeps its handle so
 * cancelTask can reach it later. The callback's Result decides the outcome: success resumes the
 * caller with the EncoderEntity, and failure throws the error from execute.
 */
package fit.vitruve.vitruve.domain.useCases.encoderAnalytics.getDevice

import android.util.Log
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository.EncoderAnalyticsRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetDeviceByUuidUseCase(
    private val encoderAnalyticsRepository: EncoderAnalyticsRepository
) : GetDeviceByUuidUseCase {
    /**
     * Holds only the handle of the latest request, because each execute overwrites it, so
     * cancelTask acts on just that one.
     */
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(token: String, uuid: String): EncoderEntity {
        cancelTask() // Cancel any previous task before starting a new one.

        return suspendCoroutine { cont ->
            cancellableTask = encoderAnalyticsRepository.getDeviceByUuid(
                token = token,
                uuid = uuid
            ) { result ->
                result.onSuccess {
                    Log.e("DefaultGetDeviceByUuidUseCase", "SuccessRequest")
                    cont.resume(it)
                }
                result.onFailure {
                    Log.e("DefaultGetDeviceByUuidUseCase", "fail : ${it.localizedMessage}")
                    cont.resumeWithException(it)
                }
            }
        }
    }

    override suspend fun cancelTask() {
        cancellableTask?.cancel()
    }
}
