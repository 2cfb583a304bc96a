/*
 * Holds one training set's range of motion, eccentric-phase flag and displayed metric, and
 * converts them to and from a compact text command. encodedString writes the command, and
 * parseString reads one back, returning null when any part is malformed.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

import java.io.Serializable

data class TrainingSetParameters(
    val exerciseROM: Int,
    val displaysEccentricRepetition: Boolean,
    val displayedMetric: EncoderMetricForDisplay = EncoderMetricForDisplay.MEAN_PROPULSIVE_VELOCITY_MPV
) : Serializable {

  /**
   * The ROM is written in decimal, then E or C for the phase flag, then the metric's raw value,
   * then a fixed !7 tail.
   */
  fun encodedString(): String =
      "S${exerciseROM}${if (displaysEccentricRepetition) "E" else "C"}${displayedMetric.rawValue}!7"

  companion object {
    fun parseString(inputString: String): TrainingSetParameters? {
      // The trailing .* lets matchEntire accept the !7 tail or anything else after the metric
      // letter, so "S45EP!7" parses to ROM 45, eccentric true, MPV.
      val pattern = "S(?<rom>\\d+)(?<phases>[CE])(?<metric>[PM]).*"

      val regex = Regex(pattern, RegexOption.IGNORE_CASE)
      val result = regex.matchEntire(inputString) ?: return null

      val groups = result.groups

      // Named groups are still numbered from 1 in order, and a digit run too large for Int gives
      // null here, which rejects the input below.
      val exerciseROM = groups[1]?.value?.toIntOrNull()

      val displaysEccentricRepetition = groups[2]?.value?.let {
        when (it) {
          "C" -> false
          "E" -> true
          else -> return null
        }
      } ?: return null

      val displayedMetric = groups[3]?.value?.let {
        when (it) {
          "P" -> EncoderMetricForDisplay.MEAN_PROPULSIVE_VELOCITY_MPV
          "M" -> EncoderMetricForDisplay.MEAN_VELOCITY_MV
          else -> return null
        }
      } ?: return null

      return TrainingSetParameters(
          exerciseROM ?: return null,
          displaysEccentricRepetition,
          displayedMetric
      )
    }
  }
}
