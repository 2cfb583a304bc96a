package fit.vitruve.vitruve.presentation.utils.extensions

/**
 * Two lower-case hexadecimal digits per byte, e.g. [0x0A, 0xFF] gives "0aff".
 */
fun ByteArray.toHexString(): String = joinToString(separator = "") { "%02x".format(it) }
