/*
 * Loads exercise icons in pages of `LIMIT` and turns each icon into an `ExerciseIconInfo` whose
 * image path is replaced by a file-storage reference. `getNextIconsPage` runs under a mutex and
 * uses `iconPage` and `isEmptyNextPage` to choose the next page, or to stop once a short page has
 * arrived. `execute` turns the repository callback into a suspend call and keeps the task so
 * `cancelTask` can stop it. `reload` resets the paging state without fetching, and `cachedIcons`
 * reads only the cache.
 */
package fit.vitruve.vitruve.domain.useCases.exercise.getIcons

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.mappers.ExerciseMapper
import fit.vitruve.vitruve.data.repositories.exerciseRepository.ExerciseRepository
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import fit.vitruve.vitruve.presentation.models.ExerciseIcon
import fit.vitruve.vitruve.presentation.models.ExerciseIconInfo
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper as DomainExerciseMapper

class DefaultGetIconsUseCase(
    private val filesStorageRepository: FilesStorageRepository,
    private val exerciseRepository: ExerciseRepository,
    private val cacheDataManager: CacheDataManager)
    : GetIconsUseCase {

    private var cancellableTask: CancellableTask? = null
    private val mutex = Mutex()
    /**
     * Index of the last page fetched; the next non-reload call asks for this value plus one.
     */
    private var iconPage: Int = 0
    /**
     * Once true, non-reload calls return an empty list without a request until `reload` or a
     * reload fetch clears it.
     */
    private var isEmptyNextPage: Boolean = false

    private suspend fun execute(token: String, page: Int): List<ExerciseIcon> {
        cancelTask()
        return suspendCoroutine { continuation ->
            cancellableTask = exerciseRepository.icons(token, page, LIMIT) { result ->
                result
                    .onSuccess { dtos ->
                        iconPage = page
                        val icons = dtos.map { dto ->
                            ExerciseMapper.run { dto.toExerciseIcon() }
                        }
                        continuation.resume(icons)
                    }
                    .onFailure { continuation.resumeWithException(it) }
            }
        }
    }


    override suspend fun getNextIconsPage(token: String, reload: Boolean): List<ExerciseIconInfo> {
        // Serializes callers so two concurrent calls cannot read the same `iconPage` and request
        // the same page twice.
        mutex.withLock {
            if (reload) {
                    isEmptyNextPage = false
                    iconPage = 0
                    // This path always requests page 0 and does not check whether that page is
                    // short.
                    return execute(token, 0).map { icon ->
                        DomainExerciseMapper.run { icon.toExerciseInfo() }.also {
                            // The icon's raw image path is swapped for the reference that the
                            // storage repository gives for it.
                            it.imagePath = filesStorageRepository.fileReference(path = icon.imagePath)
                        }
                    }
            } else {
                if (isEmptyNextPage) {
                    return emptyList()
                }

                // Example: after page 0, this requests page 1; a full page of 26 keeps paging,
                // while a page of 10 sets `isEmptyNextPage`, so later calls return an empty list.
                val nPage = iconPage + 1
                val icons = execute(token, nPage).map { icon ->
                    DomainExerciseMapper.run { icon.toExerciseInfo() }.also {
                        it.imagePath = filesStorageRepository.fileReference(path = icon.imagePath)
                    }
                }
                // A page shorter than the limit means there is nothing more to fetch
                if (icons.size < LIMIT) {
                    isEmptyNextPage = true
                } else {
                    iconPage = nPage
                }
                return icons
            }
        }
    }



    /**
     * Resets only the counters, without fetching and without taking the mutex.
     */
    override fun reload() {
        this.isEmptyNextPage = false
        this.iconPage = 0
    }

    override fun cancelTask() {
        cancellableTask?.cancel()
    }

    override fun cachedIcons(): List<ExerciseIcon>? {
        return cacheDataManager.icons()
    }

    companion object {
        /**
         * Page size sent to the repository; it is also the threshold below which a page counts as
         * the last one.
         */
        const val LIMIT = 26
    }
}
