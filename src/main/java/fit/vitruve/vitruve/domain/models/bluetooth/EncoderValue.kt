/*
 * Tags a value of any type T with its encoder's address.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

data class EncoderValue<T>(
    val encoderAddress: String,
    val value: T
)
