/*
 * Lists four feedback metrics, each with a numeric id, a title string and a display string
 * resource. The companion finds an option by id and returns the resource ids in declaration order.
 */
package fit.vitruve.vitruve.data.models.feedbackOptions

import fit.vitruve.vitruve.R

import java.io.Serializable

enum class FeedbackOption(val id: Int, val title: String) : Serializable {
    VELOCITY(0, "velocity"),
    PEAK_VELOCITY(1, "peakVelocity"),
    RANGE_OF_MOTION(2, "rom"),
    POWER(3, "power");

    fun getStringResourceId(): Int =
        when (this) {
            VELOCITY -> R.string.vitruve_velocity
            PEAK_VELOCITY -> R.string.vitruve_max_velocity
            RANGE_OF_MOTION -> R.string.vitruve_range_of_motion_short
            POWER -> R.string.vitruve_power
        }

    companion object {
        /**
         * Searches values() linearly and returns null for any id outside 0–3.
         */
        fun getById(id: Int): FeedbackOption? = values().find { it.id == id }
        fun stringResourceIds(): Array<Int> = arrayOf(
            VELOCITY.getStringResourceId(),
            PEAK_VELOCITY.getStringResourceId(),
            RANGE_OF_MOTION.getStringResourceId(),
            POWER.getStringResourceId()
        )
    }
}
