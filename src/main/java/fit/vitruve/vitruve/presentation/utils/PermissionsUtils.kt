/*
 * Works out which runtime permissions the Bluetooth encoder needs on the running Android version
 * and which of those are not yet granted. The check-only helpers build on
 * requiredBluetoothEncoderPermissions.
 */
package fit.vitruve.vitruve.presentation.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class PermissionsUtils(private val context: Context) {

    fun missingRequiredBluetoothEncoderPermissions() =
        missingBluetoothEncoderPermissions(requiredBluetoothEncoderPermissions())

    fun notMissingBluetoothEncoderRequiredPermissions() =
        missingRequiredBluetoothEncoderPermissions().isEmpty()

    /**
     * Returns the permissions not granted to the application context, in input order; an empty
     * array means all are granted.
     */
    fun missingBluetoothEncoderPermissions(requiredPermissions: Array<String>) =
        requiredPermissions.filter {
            context.applicationContext.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

    /**
     * Android 12 (S) or newer needs the three Bluetooth permissions, 10 to 11 fine location, older
     * coarse location; S is tested first because Q would also match.
     */
    fun requiredBluetoothEncoderPermissions() = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            )
        }

        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        else -> {
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }
}
