package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.dataSources.services.UserServiceDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.data.models.mappers.UpdateVitruveUserMapper
import fit.vitruve.vitruve.data.models.user.NewVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UpdateVitruveUserDto
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.data.utils.RetrofitUtils

// Every request goes through RetrofitUtils.createTask, which checks connectivity and server
// availability, refreshes the Firebase token on auth or server errors and reports crashes.
class DefaultUserRepository(
    private val retrofitUtils: RetrofitUtils,
    private val userServiceDataSource: UserServiceDataSource,
) : UserRepository {

    private val userDtoMapper: UpdateVitruveUserMapper = UpdateVitruveUserMapper

    override fun getCurrentUser(
        token: String,
        deviceId: String,
        callback: (Result<UserDto>) -> Unit,
    ): CancellableTask? = retrofitUtils.createTask(callback) {
        // The fixed platform string "Android" is sent with the device id on every fetch.
        userServiceDataSource.fetchMe(
            BearerToken(token).toString(),
            deviceId,
            "Android",
        )
    }

    override fun createUser(
        token: String,
        user: NewVitruveUserDto,
        callback: (Result<UserDto>) -> Unit,
    ): CancellableTask? = retrofitUtils.createTask(callback) {
        userServiceDataSource.createUser(
            BearerToken(token).toString(),
            user,
        )
    }

    override fun updateUser(
        token: String,
        updateVitruveUserDto: UpdateVitruveUserDto,
        callback: (Result<UserDto>) -> Unit,
    ): CancellableTask? =
        if (updateVitruveUserDto.isEmpty()) {
            // Empty updates fail through the callback before any request is made. The callback
            // runs synchronously and null is returned, so the caller gets no task to cancel.
            callback(Result.failure(UpdateUserError.NoUpdateData()))
            null
        } else {
            val map = userDtoMapper.dtoToMap(updateVitruveUserDto)
            // The request body is this map, not the DTO, so it is checked again. A DTO that passes
            // isEmpty can still map to no fields, and an empty map is reported as NoUpdateData
            // instead of being sent.
            if (map.isEmpty()) {
                callback(Result.failure(UpdateUserError.NoUpdateData()))
                null
            } else {
                retrofitUtils.createTask(callback) {
                    userServiceDataSource.updateUser(
                        BearerToken(token).toString(),
                        map,
                    )
                }
            }
        }

    override fun deleteUser(
        token: String,
        callback: (Result<Unit>) -> Unit,
    ): CancellableTask? = retrofitUtils.createTask(callback) {
        userServiceDataSource.deleteUser(
            BearerToken(token).toString(),
        )
    }

    override fun migrateUserFromRealtimeDBToFirestoreDB(
        token: String,
        uid: String,
        callback: (Result<Unit>) -> Unit,
    ): CancellableTask? = retrofitUtils.createTask(callback) {
        // The uid goes in the body as a single-entry map under the key "uid".
        userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
            BearerToken(token).toString(),
            mapOf("uid" to uid),
        )
    }
}
