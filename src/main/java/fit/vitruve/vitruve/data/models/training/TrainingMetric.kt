/*
 * Lists the training metrics and gives each one a numeric code, a label resource, a metric-screen
 * resource and an analytics tag. A metric crosses Parcel boundaries by its constant name alone,
 * and a companion extension joins localized labels for lists.
 */
package fit.vitruve.vitruve.data.models.training

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

enum class TrainingMetric(val rawValue: Int) : Parcelable{

    @SerializedName("10")
    POWER(10),

    @SerializedName("11")
    PEAK_VELOCITY(11),

    @SerializedName("12")
    ROM(12),

    @SerializedName("13")
    FATIGUE(13),

    @SerializedName("14")
    MAIN_VELOCITY_METRIC(14),

    @SerializedName("15")
    PEAK_POWER(15),

    @SerializedName("16")
    PEAK_FORCE(16);

    /**
     * getLabel resolves this resource, and the exhaustive when forces a new constant to add a
     * branch here.
     */
    val stringResourceId: Int
        get() =
            when (this) {
                POWER -> R.string.vitruve_power
                PEAK_VELOCITY -> R.string.vitruve_peak_velocity
                ROM -> R.string.vitruve_range_of_motion_short
                FATIGUE -> R.string.vitruve_fatigue
                MAIN_VELOCITY_METRIC -> R.string.vitruve_main_velocity_metric_short
                PEAK_POWER -> R.string.vitruve_peak_power
                PEAK_FORCE -> R.string.vitruve_force
            }

    /**
     * These are fixed, unlocalized tags, and one of them contains a slash ("mpv/mv").
     */
    val shortAnalyticsString: String
        get() =
            when (this) {
                POWER -> "power"
                PEAK_VELOCITY -> "peakVel"
                ROM -> "rom"
                FATIGUE -> "fatigue"
                MAIN_VELOCITY_METRIC -> "mpv/mv"
                PEAK_POWER -> "peakPower"
                PEAK_FORCE -> "peakForce"
            }

    val stringResourceIdForMetric: Int
    get() =
        when (this) {
            POWER -> R.string.vitruve_metrics_exercise_power
            PEAK_VELOCITY -> R.string.vitruve_metrics_exercise_peak_velocity
            ROM -> R.string.vitruve_metrics_exercise_range_of_motion_short
            FATIGUE -> R.string.vitruve_metrics_exercise_fatigue
            MAIN_VELOCITY_METRIC -> R.string.vitruve_metrics_exercise_main_velocity_metric_short
            PEAK_POWER -> R.string.vitruve_metrics_exercise_peak_power
            PEAK_FORCE -> R.string.vitruve_metrics_exercise_force
        }

    /**
     * A new ResourcesCompat wrapper is built on every call.
     */
    fun getLabel(context: Context): String {
        return ResourcesCompat(context).getString(stringResourceId)
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only the name is written, and flags are ignored, so createFromParcel depends on constant
        // names staying stable.
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrainingMetric> = object : Parcelable.Creator<TrainingMetric> {
            override fun createFromParcel(parcel: Parcel): TrainingMetric {
                // A null string throws at !!, and an unknown name makes valueOf throw
                // IllegalArgumentException.
                return TrainingMetric.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<TrainingMetric?> {
                return arrayOfNulls(size)
            }
        }


        /**
         * Joins labels with the default ", " separator, so [POWER, ROM] becomes "label1, label2"
         * and an empty list gives "".
         */
        fun List<TrainingMetric>.trainingMetricsListToString(context: Context): String {
            return this.joinToString {
                it.getLabel(context)
            }
        }
    }
}
