/*
 * Looks up the system Bluetooth adapter through the application context and maps it to a
 * BluetoothState. Each check fetches the adapter again rather than caching it.
 */
package fit.vitruve.vitruve.domain.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothState
import fit.vitruve.vitruve.presentation.utils.GlobalApplication

object BluetoothUtils {

    fun bluetoothState(): BluetoothState = when {

        // Checked first, so a device without an adapter is never reported as disabled.
        hasBluetoothAdapter().not() -> BluetoothState.NoBluetoothAdapter

        isBluetoothEnabled() -> BluetoothState.BluetoothEnabled

        else -> BluetoothState.BluetoothDisabled
    }

    fun hasBluetoothAdapter(): Boolean = bluetoothAdapter() != null

    fun isBluetoothEnabled(): Boolean {

        bluetoothAdapter()?.let { bluetoothAdapter ->

            return bluetoothAdapter.isEnabled && (bluetoothAdapter.state == BluetoothAdapter.STATE_ON)
        }

        return false
    }

    private fun bluetoothAdapter(): BluetoothAdapter? {

        return try {

            val bluetoothManager: BluetoothManager = GlobalApplication.appContext
                .getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return null

            bluetoothManager.adapter

        } catch (exp: Throwable) {

            // A failed lookup is logged to Crashlytics and then treated the same as having no
            // adapter.
            Firebase.crashlytics.recordException(exp)

            null
        }
    }
}
