package fit.vitruve.vitruve.presentation.utils

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The athlete id that the profile copies is the raw id reversed in blocks of five; decoding gives
 * the raw id back.
 */
class AthleteIDCoderTest {

    private val coder = AthleteIDCoder()

    @Test
    fun encodesInReversedBlocksOfFiveAndDecodesBack() {
        val encoded = coder.encode("1234567890ABCDEF12")

        assertEquals("21FED-CBA09-87654-321", encoded)
        assertEquals("1234567890ABCDEF12", coder.decode(encoded))
    }

    @Test
    fun leavesNoTrailingHyphenOnWholeBlocks() {
        assertEquals("09876-54321", coder.encode("1234567890"))
    }
}
