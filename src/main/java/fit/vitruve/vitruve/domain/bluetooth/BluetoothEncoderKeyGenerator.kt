package fit.vitruve.vitruve.domain.bluetooth

import fit.vitruve.vitruve.presentation.utils.extensions.toHexString

import java.security.SecureRandom

/**
 * Makes the key of one connection: a random AES-128 key. Its bytes, firstTimeKey, are written to
 * the encoder to unlock it; the same key in lower-case hexadecimal, secretKey, stays in the app to
 * decrypt what the encoder sends (see BluetoothEncoderCharacteristicDecoder).
 */
class BluetoothEncoderKeyGenerator {

    class Key(val firstTimeKey: ByteArray, val secretKey: String)

    private val random = SecureRandom()

    fun newKey(): Key {
        val bytes = ByteArray(KEY_LENGTH).also { random.nextBytes(it) }
        return Key(bytes, bytes.toHexString())
    }

    companion object {
        const val KEY_LENGTH = 16
    }
}
