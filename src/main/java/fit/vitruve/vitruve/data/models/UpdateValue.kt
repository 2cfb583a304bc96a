package fit.vitruve.vitruve.data.models

import fit.vitruve.vitruve.presentation.utils.extensions.isEqualTo
import java.math.BigDecimal

/**
 * An object that describes the update of the value.
 *
 * @param T The type of the value.
 *
 * There are two possible states of object:
 * - [Value] - an object has a new value,
 * - [NoNewValue] - an object that does not have a new value.
 */
sealed class UpdateValue<T> {
    /**
     * An object when a new value exists.
     *
     * @property value A new value.
     */
    class Value<T>(val value: T) : UpdateValue<T>()
    /** An object when there is no new value. */
    class NoNewValue<T> : UpdateValue<T>()

    /**
     * Provides an object's value if it exists or null.
     *
     * @return A value.
     */
    fun valueOrNull(): T? = when (this) {
        is Value -> value
        is NoNewValue -> null
    }

    /**
     * Transforms the value of an object if the object is of type [Value].
     *
     *
     * @param transform A function that transforms the value of the object.
     * @return - [Value] if the object has the value of [T] and the value was transformed,
     * - [NoNewValue] if the object is type of [NoNewValue].
     */
    fun <R> map(transform: (T) -> R): UpdateValue<R> {
        // Transform runs only for Value; NoNewValue is rebuilt with the new type parameter.
        return when(this) {
            is Value -> Value(transform(this.value))
            is NoNewValue -> NoNewValue()
        }
    }

    companion object {

        /**
         * Provides an update value of the object.
         *
         * @param oldValue The previous value.
         * @param newValue A new value.
         * @return - [Value] if the value has changed,
         * - [NoNewValue] if both values are the same.
         */
        fun <T> create(oldValue: T, newValue: T): UpdateValue<T> {
            // BigDecimal equals also compares scale, so 2.0 and 2.00 count as unequal; isEqualTo
            // is checked first.
            return if (oldValue is BigDecimal && newValue is BigDecimal && oldValue isEqualTo newValue) {
                NoNewValue()
            } else if (oldValue == newValue) {
                NoNewValue()
            } else {
                Value(newValue)
            }
        }
    }

    /**
     * Provides whether the object has a new value.
     *
     * @return true if an object has a value, otherwise false.
     */
    fun hasValue(): Boolean = this is Value
}
