/*
 * Pairs each repetition phase with its one-letter raw code, and turns a raw code back into a
 * phase.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

enum class EncoderRepetitionPhase(val rawValue: String) {
    CONCENTRIC("C"),
    ECCENTRIC("E");

    companion object {
        /**
         * The match is exact and case-sensitive: "E" and "C" map to their phase, and any other
         * string returns null.
         */
        fun create(rawValue: String): EncoderRepetitionPhase? = when (rawValue) {
            ECCENTRIC.rawValue -> ECCENTRIC
            CONCENTRIC.rawValue -> CONCENTRIC
            else -> null
        }
    }
}
