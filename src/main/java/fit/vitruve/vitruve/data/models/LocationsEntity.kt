/*
 * Gson model pairing an optional Firestore timestamp with an optional IP string.
 */
package fit.vitruve.vitruve.data.models

import com.google.gson.annotations.SerializedName

data class LocationsEntity(
    @SerializedName("timestamp")
    val timestamp: FirestoreTimestamp?,
    @SerializedName("ip")
    val ip: String?,
)
