/*
 * Checks BluetoothEncoderCharacteristicDecoder on inputs built by hand: AES-GCM chunks encrypted
 * here, comma-separated repetition and teeth-distance messages ending in '&', a one-byte battery
 * level, firmware text, and the start and end relay commands. Each test pairs a well-formed input
 * with malformed ones. For every malformed input the decoder is expected to return null rather
 * than throw. The decoder is only called, so the tests do not depend on each other's order.
 */
package fit.vitruve.vitruve.domain.bluetooth

import fit.vitruve.vitruve.domain.models.bluetooth.EncoderMetricForDisplay
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetitionPhase
import fit.vitruve.vitruve.domain.models.bluetooth.TrainingSetParameters

import java.math.BigDecimal
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The protocol's rules, on messages written here rather than by the encoder stand-in.
 */
class BluetoothEncoderCharacteristicDecoderTest {

    private val decoder = BluetoothEncoderCharacteristicDecoder()

    /**
     * Lays a chunk out as the 12-byte IV followed by the GCM output, which is the ciphertext with
     * a 16-byte tag appended. For the 18-character message below that is 12 + 18 + 16 = 46 bytes.
     */
    private fun encrypt(key: ByteArray, text: String, iv: ByteArray = ByteArray(12) { it.toByte() }): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(text.encodeToByteArray())
    }

    @Test
    fun decryptsOnlyWithTheKeyThatWasWrittenToTheEncoder() {
        // Two keys generated independently, so the second cannot open what the first encrypted.
        val key = BluetoothEncoderKeyGenerator().newKey()
        val otherKey = BluetoothEncoderKeyGenerator().newKey()
        // Encrypts with firstTimeKey's raw bytes, while decrypt takes secretKey; the round trip
        // only passes if both describe the same AES key.
        val chunk = encrypt(key.firstTimeKey, "0,C,0.812,45.0,1.2")

        assertEquals("0,C,0.812,45.0,1.2", decoder.decrypt(key.secretKey, chunk))
        assertNull(decoder.decrypt(otherKey.secretKey, chunk))
        // A chunk cut short loses its tag; one altered in transit fails authentication.
        assertNull(decoder.decrypt(key.secretKey, chunk.copyOf(20)))
        // Index 15 lies in the ciphertext (bytes 12 to 29), so the IV is intact but the tag no
        // longer matches.
        assertNull(decoder.decrypt(key.secretKey, chunk.copyOf().also { it[15] = (it[15] + 1).toByte() }))
        // A string that cannot be read as a key must also give null, not an exception.
        assertNull(decoder.decrypt("not a key", chunk))
    }

    @Test
    fun readsARepetitionOnlyWhenWhole() {
        // Fields are the repetition index, a phase letter, then six numbers, closed by '&'. The
        // asserts below read the first, third and sixth of those numbers.
        val repetition = decoder.repetition("2,E,0.650,44.5,1.021,0.610,3.90,2.10&")!!

        assertEquals(2, repetition.repetitionIndex)
        assertEquals(EncoderRepetitionPhase.ECCENTRIC, repetition.phase)
        // BigDecimal equality includes scale, so the decoder must keep "0.650" as written rather
        // than normalise it to 0.65.
        assertEquals(BigDecimal("0.650"), repetition.meanPropulsiveVelocityMPV)
        assertEquals(BigDecimal("44.5"), repetition.length)
        assertEquals(BigDecimal("2.10"), repetition.averageAcceleration)
        // A phase that is neither concentric nor eccentric, a field short, a word for a number.
        assertNull(decoder.repetition("2,X,0.650,44.5,1.021,0.610,3.90,2.10&"))
        assertNull(decoder.repetition("2,C,0.650,44.5,1.021,0.610,3.90&"))
        assertNull(decoder.repetition("2,C,fast,44.5,1.021,0.610,3.90,2.10&"))
    }

    @Test
    fun readsTeethDistancesWithTheRepetitionIndexFirst() {
        // The leading 3 is the repetition index and is kept as the list's first element, not
        // stripped.
        assertEquals(listOf(3, 1, 4, 9, 16), decoder.teethDistancesInCentimeters("3,1,4,9,16&"))
        // One decimal value rejects the whole message instead of yielding the integers before it.
        assertNull(decoder.teethDistancesInCentimeters("3,1,4,9.5&"))
        // A message with no values gives null, not an empty list.
        assertNull(decoder.teethDistancesInCentimeters("&"))
    }

    @Test
    fun readsThePlainValues() {
        // The battery is a single byte read as a percentage: 101 is out of range and two bytes are
        // refused.
        assertEquals(85, decoder.encoderBattery(byteArrayOf(85)))
        assertNull(decoder.encoderBattery(byteArrayOf(101)))
        assertNull(decoder.encoderBattery(byteArrayOf(8, 5)))
        // The leading 'v' is dropped before the version is rebuilt as text.
        assertEquals("2.1.0", decoder.firmwareVersion("v2.1.0".encodeToByteArray())?.convertVersionToString())
    }

    @Test
    fun tellsTheStartCommandFromTheEndCommand() {
        // The start command is produced by the parameters' own encoding, so decoding it must give
        // back an equal object.
        val start = TrainingSetParameters(45, false, EncoderMetricForDisplay.MEAN_VELOCITY_MV).encodedString().encodeToByteArray()
        val end = "F26/9!7".encodeToByteArray()

        // Each command is both checked for what it is and for what it is not, so the two readers
        // cannot both accept the same bytes.
        assertEquals(TrainingSetParameters(45, false, EncoderMetricForDisplay.MEAN_VELOCITY_MV), decoder.startRelayParameters(start))
        assertFalse(decoder.containsEndRelayParameters(start))
        assertNull(decoder.startRelayParameters(end))
        assertTrue(decoder.containsEndRelayParameters(end))
    }
}
