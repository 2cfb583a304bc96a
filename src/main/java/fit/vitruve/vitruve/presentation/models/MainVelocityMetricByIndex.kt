/*
 * Maps MainVelocityMetric values to enum entries whose ordinal acts as a position index, and
 * converts back from an index.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric

public enum class MainVelocityMetricByIndex(
    public val mainVelocityMetric: MainVelocityMetric
) {
    MEAN_PROPULSIVE_VELOCITY(MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY),
    AVERAGE_VELOCITY(MainVelocityMetric.AVERAGE_VELOCITY);

    companion object {
        /**
         * Entries are matched by rawValue, not by identity, and first throws
         * NoSuchElementException if no entry matches.
         */
        fun create(mainVelocityMetric: MainVelocityMetric): MainVelocityMetricByIndex {
            return values().first {
                it.mainVelocityMetric.rawValue == mainVelocityMetric.rawValue
            }
        }

        /**
         * The ordinal is the index, so 0 gives MEAN_PROPULSIVE_VELOCITY, 1 gives AVERAGE_VELOCITY,
         * and any other value, such as 2 or -1, gives null.
         */
        fun create(index: Int): MainVelocityMetricByIndex? =
            values().find { it.ordinal == index }
    }
}
