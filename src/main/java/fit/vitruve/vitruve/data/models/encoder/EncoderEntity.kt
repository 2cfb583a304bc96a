/*
 * Describes an encoder device as a Gson-mapped JSON object; the Kotlin property names differ from
 * the JSON keys only for `_id` and `organizations`.
 */
package fit.vitruve.vitruve.data.models.encoder

import com.google.gson.annotations.SerializedName

/**
 * Only uuid has no default, so a caller can build one from a uuid alone, with type set to
 * BLUETOOTH. Without a no-arg constructor, Gson skips these defaults when parsing, so absent keys
 * come back null or false.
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
  val repetitions: Int? = null,
  @SerializedName("version")
  val version: String? = null,
  @SerializedName("idEncoder")
  val idEncoder: Int? = null,
  @SerializedName("name")
  val name: String? = null,
  @SerializedName("location")
  val location: String? = null,
  @SerializedName("alias")
  val alias: String? = null,
  @SerializedName("iconId")
  val iconId: String? = null,
  @SerializedName("configured")
  val configured: Boolean = false,
  @SerializedName("firmware")
  val firmware: String? = null,
  @SerializedName("gradingPin")
  val gradingPin: Int? = null
)
