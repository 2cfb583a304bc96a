/*
 * Lists the two measurement systems; each one uses the same uppercase string for its Gson name and
 * its rawValue.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class SystemOfMeasurement(val rawValue: String) : Serializable {
    @SerializedName("METRIC")
    METRIC("METRIC"),

    @SerializedName("IMPERIAL")
    IMPERIAL("IMPERIAL");

    companion object {
        /**
         * Matches rawValue exactly and with case, so "metric" returns null, not METRIC.
         */
        fun create(rawValue: String): SystemOfMeasurement? {
            return values().firstOrNull { it.rawValue == rawValue }
        }
    }
}
