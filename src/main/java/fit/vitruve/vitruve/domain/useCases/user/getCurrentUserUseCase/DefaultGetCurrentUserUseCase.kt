/*
 * Loads the current user from callback-based repository calls wrapped as suspend functions and
 * caches the mapped user on disk by uid. execute first cancels leftover tasks, then tries
 * getCurrentUser. Only on UserNotRegistered does it run the Realtime-DB-to-Firestore migration and
 * retry the fetch once. Every repository task that is not null goes into the shared
 * cancellableTasks list, which cancel() drains.
 */
package fit.vitruve.vitruve.domain.useCases.user.getCurrentUserUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.repositories.userRepository.UserRepository
import fit.vitruve.vitruve.domain.models.mappers.VitruveUserMapper
import fit.vitruve.vitruve.domain.models.user.User
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetCurrentUserUseCase(
    private val userRepository: UserRepository,
    private val cacheDataManager: CacheDataManager,
): GetCurrentUserUseCase {

    private val userMapper = VitruveUserMapper
    /**
     * Holds the repository tasks started since the last cancel(). Both private helpers append to
     * it, and cancel() empties it.
     */
    private var cancellableTasks = mutableListOf<CancellableTask>()

    override suspend fun execute(
        uid: String,
        token: String,
        deviceId: String
    ): User {
        // Cancels and forgets tasks left by an earlier execute, so the list then tracks only this
        // call's requests.
        cancel()
        try {
            // Try to get the current user with the given token and device ID
            return getCurrentUser(uid, token, deviceId)
        } catch (error: Throwable) {
            // If the user is not registered, attempt to migrate the user to Firestore
            if (error is AuthenticationError.UserNotRegistered) {
                try {
                    // Suspends until the repository reports the migration result, and rethrows its
                    // failure into the catch below.
                    migrateUser(uid, token)
                } catch (migrationError: Throwable) {
                    // If migration is not needed, throw a UserNotRegistered error
                    if (migrationError is MigrationError.NoMigrationNeeded) {
                        // NoMigrationNeeded means there was nothing to move, so the caller sees
                        // the original not-registered error instead.
                        throw AuthenticationError.UserNotRegistered
                    }
                    // Rethrow other migration errors
                    throw migrationError
                }
                // After successful migration, try to get the current user again
                return getCurrentUser(uid, token, deviceId)
            } else {
                // Rethrow other errors
                throw error
            }
        }
    }

    private suspend fun migrateUser(
        uid: String,
        token: String,
    ) {
        // Turns the repository callback into a suspension: success resumes with Unit, and failure
        // resumes by throwing the repository's error.
        return suspendCoroutine { continuation ->
            val cancellableTask = userRepository.migrateUserFromRealtimeDBToFirestoreDB(
                token,
                uid
            ) { result ->
                result.onSuccess {
                    continuation.resume(Unit)
                }
                result.onFailure {
                    continuation.resumeWithException(it)
                }
            }
            // A null task is not tracked, so cancel() cannot stop that request.
            cancellableTask?.let {
                cancellableTasks.add(it)
            }
        }
    }

    private suspend fun getCurrentUser(
        uid: String,
        token: String,
        deviceId: String
    ): User {
        return suspendCoroutine { continuation ->
            val cancellableTask = userRepository.getCurrentUser(
                token,
                deviceId
            ) { result ->
                result.onSuccess {
                    // Mapping can still fail after a successful fetch, so its Result is kept
                    // rather than unwrapped.
                    val userEntity =
                        userMapper.dtoToVitruveUserEntity(it)
                    userEntity.onSuccess {
                        // The disk cache is written only when mapping succeeds, keyed by uid, not
                        // by token.
                        cacheDataManager.setUserFromDiskFor(uid, it)
                    }
                    // Resumes with the mapping Result, so a mapper failure is thrown to the caller
                    // of execute.
                    continuation.resumeWith(userEntity)
                }
                result.onFailure {
                    continuation.resumeWithException(it)
                }
            }
            cancellableTask?.let {
                cancellableTasks.add(it)
            }
        }
    }

    override fun cancel() {
        cancellableTasks.forEach {
            it.cancel()
        }
        // Clearing stops cancelled tasks from being cancelled again on the next execute.
        cancellableTasks.clear()
    }
}
