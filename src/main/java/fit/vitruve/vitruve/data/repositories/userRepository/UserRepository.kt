package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UpdateVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UserDto

/**
 * Interface defining the contract for repositories handling user data.
 * Provides methods to create, retrieve, update, delete, and migrate user data
 * from Realtime DB to Firestore DB.
 * Each method is executed asynchronously and returns a [Result] through a callback.
 */
interface UserRepository {
    /**
     * Creates a new user using the provided token and user details.
     *
     * @param token The authentication token of the user as a [String].
     * @param user The [NewVitruveUserDto] object containing the details of the new user.
     * @param callback A callback that will be invoked with a [Result] containing the
     *                 [UserDto] object upon success or an error on failure.
     * @return A [CancellableTask] representing the asynchronous operation that can be cancelled.
     */
    fun createUser(
        token: String,
        user: NewVitruveUserDto,
        callback: (Result<UserDto>) -> Unit
    ): CancellableTask?

    /**
     * Deletes the user associated with the provided token.
     *
     * @param token The authentication token of the user as a [String].
     * @param callback A callback that will be invoked with a [Result] containing [Unit] upon
     *                 success or an error on failure.
     * @return A [CancellableTask] representing the asynchronous operation that can be cancelled.
     */
    fun deleteUser(
        token: String,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask?

    /**
     * Retrieves the currently logged-in user's information.
     *
     * @param token The authentication token of the user as a [String].
     * @param deviceId The unique identifier of the device.
     * @param callback A callback that will be invoked with a [Result] containing the
     *                 [UserDto] object upon success or an error on failure.
     * @return A [CancellableTask] representing the asynchronous operation that can be cancelled.
     */
    fun getCurrentUser(
        token: String,
        deviceId: String,
        callback: (Result<UserDto>) -> Unit
    ): CancellableTask?

    /**
     * Migrates user data from Realtime Database to Firestore Database.
     *
     * @param token The authentication token of the user as a [String].
     * @param uid The unique identifier of the user as a [String].
     * @param callback A callback that will be invoked with a [Result] containing [Unit] upon
     *                 success or an error on failure.
     * @return A [CancellableTask] representing the asynchronous operation that can be cancelled.
     */
    fun migrateUserFromRealtimeDBToFirestoreDB(
        token: String,
        uid: String,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask?

    /**
     * Updates existing user information with the provided details.
     *
     * @param token The authentication token of the user as a [String].
     * @param updateVitruveUserDto The [UpdateVitruveUserDto] object containing the updated fields.
     * @param callback A callback that will be invoked with a [Result] containing the updated
     *                 [UserDto] object upon success or an error on failure.
     * @return A [CancellableTask] representing the asynchronous operation that can be cancelled.
     */
    fun updateUser(
        token: String,
        updateVitruveUserDto: UpdateVitruveUserDto,
        callback: (Result<UserDto>) -> Unit
    ): CancellableTask?
}
