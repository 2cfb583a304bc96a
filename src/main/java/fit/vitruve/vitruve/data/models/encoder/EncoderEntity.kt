package fit.vitruve.vitruve.data.models.encoder

import com.google.gson.annotations.SerializedName

/**
 * Defaults here apply only to direct Kotlin construction; Gson, lacking a no-arg constructor,
 * leaves absent fields unset instead.
 */
data class EncoderEntity(

  @SerializedName("_id")
  val id: String? = null,
  @SerializedName("organizations")
  val organization: ArrayList<String>? = null,
  @SerializedName("uuid")
  val uuid: String?,
  @SerializedName("users")
  val users: ArrayList<String>? = null,
  @SerializedName("type")
  val type: String = "BLUETOOTH",
  @SerializedName("deleted")
  val deleted: Boolean = false,
  @SerializedName("repetitions")
  val repetitions: Int?,
  @SerializedName("version")
  val version: String,
  @SerializedName("idEncoder")
  val idEncoder: Int?
)
