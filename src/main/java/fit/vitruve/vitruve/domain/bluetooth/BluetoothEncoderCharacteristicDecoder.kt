package fit.vitruve.vitruve.domain.bluetooth

import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetition
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetitionPhase
import fit.vitruve.vitruve.domain.models.bluetooth.TrainingSetParameters
import fit.vitruve.vitruve.presentation.models.VersionNumber

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reads what the encoder sends. The protocol, over the characteristics of
 * BluetoothEncoderCharacteristic:
 *
 * - Unlock: on each connection the app writes a new 16-byte AES key to WRITABLE_KEY_TO_UNLOCK
 *   (BluetoothEncoderKeyGenerator). The encoder refuses the set commands until then.
 * - Commands, UTF-8 text written to BEGIN_END_TRAINING_SET: start "S<rom><E|C><P|M>!7"
 *   (TrainingSetParameters.encodedString: range of motion in cm, eccentric repetitions shown or
 *   not, MPV or MV shown), end "F26/9!7".
 * - Reads, in plain: ENCODER_BATTERY is one byte, 0 to 100 (%); FIRMWARE_VERSION is the version as
 *   UTF-8 text, such as "v2.1.0"; ENCODER_ID is the encoder's id in bytes (kept in hexadecimal).
 * - Notifications, encrypted: for each repetition of a set the encoder sends one REPETITION
 *   reading, then one TEETH_DISTANCE reading. A reading is text ended by '&', cut in chunks of at
 *   most 20 characters; each chunk is one notification, encrypted on its own with AES/GCM/NoPadding
 *   under the key, a random 12-byte IV and a 128-bit tag, sent as IV + ciphertext + tag. The manager
 *   joins a characteristic's decrypted chunks until a '&' ends the reading.
 *   - REPETITION: "index,phase,mpv,length,peak,mean,maxAcceleration,meanAcceleration&": the
 *     repetition's index in the set from 0; C (concentric) or E (eccentric); the mean propulsive,
 *     peak and mean velocities in m/s; the length (range of motion) in cm; the maximum and mean
 *     accelerations in m/s². Numbers use '.', e.g. "0,C,0.812,45.0,1.257,0.800,4.48,2.86&".
 *   - TEETH_DISTANCE: "index,d1,d2,...,dn&": the repetition's index, then the bar's distance from
 *     where the repetition began, in whole centimetres, every 20 ms, e.g. "0,1,3,7,12,...,45&".
 */
class BluetoothEncoderCharacteristicDecoder {

    /**
     * The text of one chunk, or null when the key is not 32 hexadecimal digits, the chunk is
     * shorter than an IV and a tag, or it was not encrypted with this key.
     */
    fun decrypt(key: String, bytes: ByteArray): String? = runCatching {
        if (key.length != 2 * BluetoothEncoderKeyGenerator.KEY_LENGTH || bytes.size < IV_LENGTH + TAG_LENGTH) return null
        val keyBytes = key.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(8 * TAG_LENGTH, bytes, 0, IV_LENGTH))
        cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH).decodeToString()
    }.getOrNull()

    /**
     * Null unless the reading before its '&' has the eight fields, a known phase and numbers where
     * numbers go.
     */
    fun repetition(text: String): EncoderRepetition? {
        val fields = text.substringBefore(END_OF_READING).split(",")
        if (fields.size != 8) return null
        val index = fields[0].toIntOrNull()?.takeIf { it >= 0 } ?: return null
        val phase = EncoderRepetitionPhase.create(fields[1]) ?: return null
        val values = fields.drop(2).map { it.toBigDecimalOrNull() ?: return null }
        return EncoderRepetition(index, phase, values[0], values[1], values[2], values[3], values[4], values[5])
    }

    /**
     * The repetition's index followed by the distances, or null if any field is not a whole number.
     */
    fun teethDistancesInCentimeters(text: String): List<Int>? =
        text.substringBefore(END_OF_READING).split(",").map { it.toIntOrNull() ?: return null }

    fun firmwareVersion(bytes: ByteArray): VersionNumber? = VersionNumber.parseString(bytes.decodeToString().trim())

    /**
     * Null unless the value is a single byte from 0 to 100.
     */
    fun encoderBattery(bytes: ByteArray): Int? = bytes.singleOrNull()?.toInt()?.and(0xFF)?.takeIf { it <= 100 }

    /**
     * The parameters of a start command, null for any other value.
     */
    fun startRelayParameters(bytes: ByteArray): TrainingSetParameters? =
        TrainingSetParameters.parseString(bytes.decodeToString())

    fun containsEndRelayParameters(bytes: ByteArray): Boolean = bytes.decodeToString().contains(END_TRAINING_SET_COMMAND)

    companion object {
        const val END_TRAINING_SET_COMMAND = "F26/9!7"
        private const val END_OF_READING = '&'
        private const val IV_LENGTH = 12
        private const val TAG_LENGTH = 16
    }
}
