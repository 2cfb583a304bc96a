/*
 * Sealed error raised when a device with the same UUID already exists.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class DeviceDataError(message: String, cause: Throwable? = null): Throwable(message, cause) {
    class AlreadyExistsDeviceWithSameUUid : DeviceDataError("device already exists")
}
