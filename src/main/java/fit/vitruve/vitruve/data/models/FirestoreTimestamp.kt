/*
 * Gson-mapped seconds and nanoseconds timestamp that converts to and from java.util.Date.
 */
package fit.vitruve.vitruve.data.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class FirestoreTimestamp(
    @SerializedName("_seconds")
    val seconds: Long,
    @SerializedName("_nanoseconds")
    val nanoseconds: Long,
) {

    /**
     * Sub-second precision is dropped: 1500 ms becomes 1 second with 0 nanoseconds.
     */
    constructor(date: Date): this(date.time / 1000, 0)

    fun toDate() = Date(seconds * 1000)

}
