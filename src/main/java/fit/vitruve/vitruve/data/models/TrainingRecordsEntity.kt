/*
 * Gson model for one training record: timestamp, user ID, record string and battery reading, all
 * nullable.
 */
package fit.vitruve.vitruve.data.models

import com.google.gson.annotations.SerializedName

data class TrainingRecordsEntity(
    @SerializedName("timestamp")
    val timestamp: FirestoreTimestamp?,
    @SerializedName("user")
    val userId: String?,
    @SerializedName("trainingRecord")
    val trainingRecord: String?,
    @SerializedName("battery")
    val battery: Double?,
)
