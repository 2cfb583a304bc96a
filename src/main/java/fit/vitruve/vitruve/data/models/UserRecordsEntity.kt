/*
 * Gson model linking an optional Firestore timestamp to an optional user ID.
 */
package fit.vitruve.vitruve.data.models

import com.google.gson.annotations.SerializedName

data class UserRecordsEntity(
    @SerializedName("timestamp")
    val timestamp: FirestoreTimestamp?,
    @SerializedName("user")
    val userId: String?,
)
