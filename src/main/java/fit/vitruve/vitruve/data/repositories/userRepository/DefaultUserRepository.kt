/*
 * Repository for the signed-in user's account on the user service: fetch, create, update, delete,
 * and move data from the realtime database to Firestore. Each public method wraps the raw token as
 * a bearer header string and builds a call on UserServiceDataSource. It hands that call to
 * RetrofitUtils.createTask with the caller's callback and one of the private error functions
 * below, which turn a server message into a typed error. Only updateUser can fail before any
 * request is built. migrateUserApiCall returns a bare Call instead of a task.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.dataSources.services.UserServiceDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.CreateUserError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.data.models.mappers.UpdateVitruveUserMapper
import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UpdateVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.utils.RetrofitUtils
import kotlin.jvm.internal.Ref
import retrofit2.Call

// Every request goes through RetrofitUtils.createTask, which checks connectivity and server
// availability, refreshes the Firebase token on auth or server errors and reports crashes.
class DefaultUserRepository(
    private val retrofitUtils: RetrofitUtils,
    internal val userServiceDataSource: UserServiceDataSource,
) : UserRepository {

    /**
     * Refers to the UpdateVitruveUserMapper object itself; updateUser uses only its dtoToMap.
     */
    private val userDtoMapper: UpdateVitruveUserMapper = UpdateVitruveUserMapper

    override fun getCurrentUser(
        token: String,
        deviceId: String,
        callback: (Result<UserDto>) -> Unit,
    ): CancellableTask? = retrofitUtils.createTask({
        // The fixed "Android" value goes with deviceId so the service learns the calling device
        // and platform along with the user.
        userServiceDataSource.fetchMe(
            BearerToken(token).toString(),
            deviceId,
            "Android",
        )
    }, callback, ::currentUserError)

    override fun createUser(
        token: String,
        user: NewVitruveUserDto,
        callback: (Result<UserDto>) -> Unit,
    ): CancellableTask? = retrofitUtils.createTask({
        userServiceDataSource.createUser(
            BearerToken(token).toString(),
            user,
        )
    }, callback, ::createUserError)

    override fun updateUser(
        token: String,
        updateVitruveUserDto: UpdateVitruveUserDto,
        callback: (Result<UserDto>) -> Unit,
    ): CancellableTask? =
        if (updateVitruveUserDto.isEmpty()) {
            // The failure reaches the callback synchronously, before updateUser returns, and the
            // caller gets null instead of a task to cancel.
            callback(Result.failure(UpdateUserError.NoUpdateData()))
            null
        } else {
            // The request body is this map, not the DTO. A DTO that passed isEmpty can still give
            // an empty map, and that case ends in the same NoUpdateData failure without a network
            // call.
            val map = userDtoMapper.dtoToMap(updateVitruveUserDto)
            if (map.isEmpty()) {
                callback(Result.failure(UpdateUserError.NoUpdateData()))
                null
            } else {
                retrofitUtils.createTask({
                    userServiceDataSource.updateUser(
                        BearerToken(token).toString(),
                        map,
                    )
                }, callback, ::updateUserError)
            }
        }

    override fun deleteUser(
        token: String,
        callback: (Result<Unit>) -> Unit,
    ): CancellableTask? = retrofitUtils.createTask({
        // The request carries only the bearer token, so the server decides which user to delete
        // from the token alone.
        userServiceDataSource.deleteUser(
            BearerToken(token).toString(),
        )
    }, callback, ::deleteUserError)

    override fun migrateUserFromRealtimeDBToFirestoreDB(
        token: String,
        uid: String,
        callback: (Result<Unit>) -> Unit,
    ): CancellableTask? = retrofitUtils.createTask({
        // The uid is the only body field, sent under the key "uid"; migrationError reads a
        // missing-fields reply as a missing uid for this reason.
        userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
            BearerToken(token).toString(),
            mapOf("uid" to uid),
        )
    }, callback, ::migrationError)

    // The migration request as UserMigrationCallback sends it again after a token refresh; the
    // call is kept in callRef so that it can be cancelled.
    internal fun migrateUserApiCall(
        token: String,
        uid: String,
        callback: (Result<Unit>) -> Unit,
        callRef: Ref.ObjectRef<Call<Unit>>,
    ): Call<Unit> = userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
        BearerToken(token).toString(),
        mapOf("uid" to uid),
    ).also { callRef.element = it }

    // Each endpoint's server messages (received uppercased) and the typed errors they stand for;
    // any other message stays an InvalidResponse.

    private fun currentUserError(message: String): Throwable? = when (message) {
        // Both not-found and not-registered replies map to the same UserNotRegistered value, so
        // callers cannot tell them apart.
        ErrorMessage.ERROR_USER_NOT_FOUND.rawValue -> AuthenticationError.UserNotRegistered
        ErrorMessage.USER_NOT_REGISTERED.rawValue -> AuthenticationError.UserNotRegistered
        ErrorMessage.EMAIL_NOT_VERIFIED.rawValue -> AuthenticationError.EmailNotVerified
        else -> null
    }

    /**
     * The messages are compared by exact string equality, top to bottom. The CreateUserError cases
     * are constructed anew on each call, while the authentication and migration errors are used
     * without parentheses, as single shared values.
     */
    private fun createUserError(message: String): Throwable? = when (message) {
        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateUserError.MissingMandatoryFields()
        ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> CreateUserError.InvalidSportsFieldFormat()
        ErrorMessage.INVALID_NAME_LENGTH.rawValue -> CreateUserError.InvalidNameLength()
        ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> CreateUserError.InvalidLastNameLength()
        ErrorMessage.INVALID_HEIGHT.rawValue -> CreateUserError.InvalidHeightValue()
        ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> CreateUserError.InvalidWeightsFormat()
        // The only raw value with lower-case letters: compared in the messages' upper case.
        ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue.uppercase() -> CreateUserError.InvalidBirthDate()
        ErrorMessage.INVALID_REGISTERED_FORMAT.rawValue -> CreateUserError.InvalidRegisteredFieldFormat()
        else -> null
    }

    private fun updateUserError(message: String): Throwable? = when (message) {
        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> UpdateUserError.MissingMandatoryFields()
        ErrorMessage.MANDATORY_FIELDS_CANNOT_BE_NULL.rawValue -> UpdateUserError.MandatoryFieldsCannotBeNull()
        ErrorMessage.INVALID_NAME_LENGTH.rawValue -> UpdateUserError.InvalidNameLength()
        ErrorMessage.INVALID_LAST_NAME_LENGTH.rawValue -> UpdateUserError.InvalidLastNameLength()
        ErrorMessage.INVALID_HEIGHT.rawValue -> UpdateUserError.InvalidHeightValue()
        ErrorMessage.INVALID_FORMAT_OF_SPORTS_FIELD.rawValue -> UpdateUserError.InvalidSportsFieldFormat()
        ErrorMessage.INVALID_WEIGHTS_FORMAT.rawValue -> UpdateUserError.InvalidWeightsFormat()
        // Same upper-casing as in createUserError, because this raw value is the one with
        // lower-case letters.
        ErrorMessage.INVALID_BIRTHDATE_FORMAT.rawValue.uppercase() -> UpdateUserError.InvalidBirthDate()
        // This case appears only for updates, because the update endpoint can reject a token that
        // targets another user's record.
        ErrorMessage.NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER.rawValue -> UpdateUserError.NotEnoughPermissionsToUpdateOtherUser()
        else -> null
    }

    private fun migrationError(message: String): Throwable? = when (message) {
        // For example, a reply carrying MISSING_MANDATORY_FIELDS from the migration endpoint
        // becomes MigrationError.MissingValueForUid.
        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> MigrationError.MissingValueForUid
        ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
        else -> null
    }

    private fun deleteUserError(message: String): Throwable? = when (message) {
        // Deletion recognizes only this single message and reports it with the migration error
        // type; every other reply falls through to null.
        ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue -> MigrationError.NoMigrationNeeded
        else -> null
    }
}
