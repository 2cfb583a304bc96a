/*
 * Converts between a list position and SystemOfMeasurement: create(Int) returns the entry whose
 * ordinal equals the index, METRIC 0 and IMPERIAL 1, or null otherwise, and
 * create(SystemOfMeasurement) finds the entry by rawValue.
 */
package fit.vitruve.vitruve.presentation.models.completeRegistration

import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement

enum class SystemOfMeasurementByIndex (val systemOfMeasurement: SystemOfMeasurement) {
    METRIC(SystemOfMeasurement.METRIC),
    IMPERIAL(SystemOfMeasurement.IMPERIAL);

    companion object {
        fun create(index: Int): SystemOfMeasurementByIndex? {
            for (systemOfMeasurementByIndex in SystemOfMeasurementByIndex.values()) {
                if (systemOfMeasurementByIndex.ordinal == index) return systemOfMeasurementByIndex
            }
            return null
        }

        /**
         * Matches on rawValue rather than identity; first throws NoSuchElementException when
         * nothing matches.
         */
        fun create(systemOfMeasurement: SystemOfMeasurement): SystemOfMeasurementByIndex {
            return SystemOfMeasurementByIndex.values().first {
                    systemOfMeasurementByIndex -> systemOfMeasurementByIndex.systemOfMeasurement.rawValue == systemOfMeasurement.rawValue
            }
        }
    }
}
