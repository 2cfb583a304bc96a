package fit.vitruve.vitruve.data.models

import fit.vitruve.vitruve.presentation.utils.extensions.isEqualTo
import java.math.BigDecimal

/**
 * An object that describes the update of the nullable (T?) value.
 *
 * There are three possible states of object:
 * - [Value] - an object has a new value,
 * - [Null] - an object has a new value that is not set,
 * - [NoNewValue] - an object that does not have a new value.
 */
sealed class UpdateNullableValue<T> {

    /**
     * An object when a new value is not null.
     *
     * @param value A new value.
     */
    class Value<T>(val value: T) : UpdateNullableValue<T>()
    /** An object when a new value is null. */
    class Null<T> : UpdateNullableValue<T>()
    /** An object when there is no new value. */
    class NoNewValue<T> : UpdateNullableValue<T>()

    companion object {
        /**
         * Provides an update value of the nullable object.
         *
         * @param oldValue The previous value.
         * @param newValue A new value.
         * @return - [Value] if a new value is not null and the value has changed, or
         * - [Null] if a new value is null and the value has changed,
         * - [NoNewValue] if both values are the same.
         */
        fun <T> create(oldValue: T?, newValue: T?): UpdateNullableValue<T> {
            // BigDecimal equals also compares scale, so 1.0 and 1.00 count as unequal; isEqualTo
            // is tried first.
            return if (oldValue is BigDecimal && newValue is BigDecimal && oldValue isEqualTo newValue) {
                NoNewValue()
            } else if (oldValue == newValue) {
                NoNewValue()
            } else if (newValue == null) {
                // Null and NoNewValue do not override equals, so test them with is, not ==.
                Null()
            } else {
                Value(newValue)
            }
        }

        /**
         * Provides an update value of the nullable object.
         *
         * @param value A value.
         * @return [Null] if the value is null, or [Value] if the value is not null.
         */
        fun <T> ValueOrNull(value: T?): UpdateNullableValue<T> {
            // Unlike create, this never yields NoNewValue, even when nothing changed.
            return if (value == null) Null() else Value(value)
        }
    }

    /**
     * Provides an object's value if it exists or null.
     *
     * @return A value.
     */
    fun valueOrNull(): T? = when (this) {
        is Value -> value
        is Null -> null
        is NoNewValue -> null
    }

    /**
     * Provides whether the object has a new value, which may be null.
     *
     * @return true if an object is [Value] or [Null], otherwise false.
     */
    fun hasNullableValue(): Boolean = this is Value || this is Null

    /**
     * Transforms the value of an object if the object is of type [Value].
     *
     *
     * @param transform A function that transforms the value of the object.
     * @return - [Value] if the object has the value of [T] and the value was transformed,
     * - [Null] if the object is type of [Null],
     * - [NoNewValue] if the object is type of [NoNewValue].
     */
    fun <R> map(transform: (T) -> R): UpdateNullableValue<R> {
        // Transform runs only for Value; Null and NoNewValue are rebuilt with the new type.
        return when(this) {
            is Value -> Value(transform(this.value))
            is Null -> Null()
            is NoNewValue -> NoNewValue()
        }
    }
}
