/*
 * Wraps one optional personal record value, which defaults to null.
 */
package fit.vitruve.vitruve.data.models.training

data class UserPersonalRecordValue(
    val record: Double? = null
)
