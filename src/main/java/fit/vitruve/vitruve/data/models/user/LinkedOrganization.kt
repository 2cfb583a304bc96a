/*
 * Carries an organization link that Gson reads from the keys id, name and endSubscriptionDate;
 * only the id is non-null, so the name and end date may be absent.
 */
package fit.vitruve.vitruve.data.models.user

import com.google.gson.annotations.SerializedName
import com.google.type.Date

import java.io.Serializable

data class LinkedOrganization(
    @SerializedName("id")
    val organizationId: String,

    @SerializedName("name")
    val organizationName: String?,

    @SerializedName("endSubscriptionDate")
    val endSubscriptionDate: Date?
) : Serializable
