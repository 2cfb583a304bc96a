// Stand-in for the velocity encoder itself (a device, not rebuilt): a plain peripheral behind the
// BLESSED stand-in (com.welie.blessed) that speaks the app's encoder protocol. Its GATT table and
// message format mirror domain/bluetooth/BluetoothEncoderCharacteristic and
// BluetoothEncoderCharacteristicDecoder, where the protocol is described.
//
// For tests and the start command:
//   val encoder = VelocityEncoderDevice()      // name "Encoder 042", address E0:4C:0D:E2:00:42
//   encoder.lift(repetitions = 3, meanVelocity = 0.9, velocityLossPerRepetition = 0.05)
//   encoder.switchOn()                          // advertises; switchOff() drops any connection
// It runs on the main thread (the main Looper), as the BLESSED stand-in does.
package stubs.encoder

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.HciStatus

import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToInt

class VelocityEncoderDevice(
    val name: String = "Encoder 042",
    val address: String = "E0:4C:0D:E2:00:42",
    /** Read from ENCODER_ID; the app keeps it in hexadecimal as the encoder's uuid. */
    val id: ByteArray = address.split(":").map { it.toInt(16).toByte() }.toByteArray(),
    var batteryLevel: Int = 85,
    var firmwareVersion: String = "2.1.0",
) {
    private class Lift(val repetitions: Int, val meanVelocity: Double, val velocityLossPerRepetition: Double)

    /** What the athlete does on each set started from now on. */
    private var lift = Lift(5, 0.8, 0.04)

    var isOn = false
        private set

    /** True once the app has written its key, until the connection ends. */
    val isUnlocked get() = key != null

    private var link: BluetoothPeripheral? = null
    private var key: SecretKeySpec? = null
    private val handler = Handler(Looper.getMainLooper())
    private val setToken = Any()

    /**
     * Sets the lift performed on each set: [repetitions] repetitions, the first at
     * [meanVelocity] m/s, each next one [velocityLossPerRepetition] m/s slower, over the range of
     * motion that the start command gives.
     */
    fun lift(repetitions: Int, meanVelocity: Double, velocityLossPerRepetition: Double) {
        lift = Lift(repetitions, meanVelocity, velocityLossPerRepetition)
    }

    fun switchOn() {
        if (isOn) return
        isOn = true
        switchedOn += this
        advertise()
    }

    fun switchOff() {
        if (!isOn) return
        isOn = false
        switchedOn -= this
        link?.lost(HciStatus.CONNECTION_TIMEOUT)
        disconnected()
    }

    /* The GATT server. =========================================================================== */

    internal fun gattService() = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        listOf(
            REPETITION to notify, TEETH_DISTANCE to notify, ENCODER_BATTERY to (read or notify),
            FIRMWARE_VERSION to read, ENCODER_ID to read,
            WRITABLE_KEY_TO_UNLOCK to write, BEGIN_END_TRAINING_SET to write,
        ).forEach { (uuid, properties) ->
            addCharacteristic(BluetoothGattCharacteristic(uuid, properties, 0))
        }
    }

    internal fun connected(link: BluetoothPeripheral) {
        this.link = link
    }

    internal fun disconnected() {
        link = null
        key = null
        handler.removeCallbacksAndMessages(setToken)
        advertise()
    }

    /** Battery: one byte, 0 to 100. Firmware: "v" and the version, UTF-8. Id: its bytes. */
    internal fun read(characteristic: UUID): ByteArray? = when (characteristic) {
        ENCODER_BATTERY -> byteArrayOf(batteryLevel.toByte())
        FIRMWARE_VERSION -> "v$firmwareVersion".encodeToByteArray()
        ENCODER_ID -> id.copyOf()
        else -> null
    }

    /** The key (16 bytes) unlocks the device; the set commands are refused while it is locked. */
    internal fun write(characteristic: UUID, value: ByteArray): Boolean = when (characteristic) {
        WRITABLE_KEY_TO_UNLOCK -> (value.size == 16).also { if (it) key = SecretKeySpec(value, "AES") }
        BEGIN_END_TRAINING_SET -> isUnlocked && command(value.decodeToString())
        else -> false
    }

    /**
     * A start command with C sends each repetition's concentric phase, one with E its eccentric
     * phase too, after it and under the same index: the bar lowered over the same range at the
     * same mean velocity.
     */
    private fun command(text: String): Boolean {
        if (text == END_COMMAND) {
            handler.removeCallbacksAndMessages(setToken)
            return true
        }
        val (centimetres, phases) = START_COMMAND.matchEntire(text)?.destructured ?: return false
        val rangeOfMotionInCentimeters = centimetres.toIntOrNull() ?: return false
        handler.removeCallbacksAndMessages(setToken)
        var at = SystemClock.uptimeMillis()
        for (index in 0 until lift.repetitions) {
            val velocity = lift.meanVelocity - index * lift.velocityLossPerRepetition
            if (velocity <= 0 || rangeOfMotionInCentimeters <= 0) break
            at += REST_MILLIS
            for (phase in if (phases == "E") "CE" else "C") {
                val repetition = Repetition(index, phase, rangeOfMotionInCentimeters / 100.0, velocity)
                at += (repetition.duration * 1000).toLong()
                handler.postAtTime({ send(repetition) }, setToken, at)
            }
        }
        return true
    }

    private fun send(repetition: Repetition) {
        val link = link ?: return
        val key = key ?: return
        repetition.reading().chunked(CHUNK_LENGTH).forEach { link.notification(REPETITION, encrypt(key, it)) }
        repetition.teethDistances().chunked(CHUNK_LENGTH).forEach { link.notification(TEETH_DISTANCE, encrypt(key, it)) }
    }

    private fun advertise() {
        handler.post { if (isOn && link == null) advertisementListeners.toList().forEach { it(this) } }
    }

    /**
     * One phase of a repetition, C (the bar lifted) or E (lowered), over [rangeOfMotion] metres at
     * [meanVelocity] m/s, the bar moving as x(t) = R/2 (1 - cos(pi t / T)) from where the phase
     * began, T = R / meanVelocity.
     */
    private class Repetition(val index: Int, val phase: Char, val rangeOfMotion: Double, val meanVelocity: Double) {
        val duration = rangeOfMotion / meanVelocity
        val peakVelocity = PI / 2 * meanVelocity
        val maxAcceleration = PI * PI / 2 * rangeOfMotion / (duration * duration)
        val averageAcceleration = peakVelocity / (duration / 2)

        /** Mean velocity while the bar accelerates more than -g, the propulsive phase. */
        val meanPropulsiveVelocity = if (maxAcceleration <= G) meanVelocity else {
            val propulsiveTime = duration / PI * acos(-G / maxAcceleration)
            position(propulsiveTime) / propulsiveTime
        }

        fun position(time: Double) = rangeOfMotion / 2 * (1 - cos(PI * time / duration))

        fun reading() = String.format(
            Locale.ROOT, "%d,%c,%.3f,%.1f,%.3f,%.3f,%.2f,%.2f&", index, phase, meanPropulsiveVelocity,
            rangeOfMotion * 100, peakVelocity, meanVelocity, maxAcceleration, averageAcceleration
        )

        fun teethDistances() = buildString {
            append(index)
            val samples = (duration * 1000 / SAMPLE_MILLIS).toInt()
            for (sample in 1..samples) append(",").append((position(sample * SAMPLE_MILLIS / 1000.0) * 100).roundToInt())
            append("&")
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
        val REPETITION: UUID = UUID.fromString("4fafc202-1fb5-459e-8fcc-c5c9c331914b")
        val TEETH_DISTANCE: UUID = UUID.fromString("4fafc203-1fb5-459e-8fcc-c5c9c331914b")
        val FIRMWARE_VERSION: UUID = UUID.fromString("4fafc204-1fb5-459e-8fcc-c5c9c331914b")
        val ENCODER_BATTERY: UUID = UUID.fromString("4fafc205-1fb5-459e-8fcc-c5c9c331914b")
        val ENCODER_ID: UUID = UUID.fromString("4fafc206-1fb5-459e-8fcc-c5c9c331914b")
        val WRITABLE_KEY_TO_UNLOCK: UUID = UUID.fromString("4fafc207-1fb5-459e-8fcc-c5c9c331914b")
        val BEGIN_END_TRAINING_SET: UUID = UUID.fromString("4fafc208-1fb5-459e-8fcc-c5c9c331914b")

        private const val END_COMMAND = "F26/9!7"
        private val START_COMMAND = Regex("S(\\d+)([CE])([PM])!7")
        private const val CHUNK_LENGTH = 20
        private const val SAMPLE_MILLIS = 20
        private const val REST_MILLIS = 1500L
        private const val G = 9.81

        private val switchedOn = mutableListOf<VelocityEncoderDevice>()

        /** The centrals listening, told of each advertisement. */
        internal val advertisementListeners = mutableListOf<(VelocityEncoderDevice) -> Unit>()

        /** The devices switched on and not connected. */
        fun advertising(): List<VelocityEncoderDevice> = switchedOn.filter { it.link == null }

        /** AES-128/GCM with a random 12-byte IV: IV, then the ciphertext and its 16-byte tag. */
        private fun encrypt(key: SecretKeySpec, text: String): ByteArray {
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            return iv + cipher.doFinal(text.encodeToByteArray())
        }
    }
}
