/*
 * Serializable body weight reading: a date paired with an exact decimal value.
 */
package fit.vitruve.vitruve.domain.models

import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

data class BodyWeight (
        val date: Date,
        val value: BigDecimal
) : Serializable
