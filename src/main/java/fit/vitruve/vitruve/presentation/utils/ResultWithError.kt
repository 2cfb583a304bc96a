/*
 * Holds either a success or an error value; the base properties give null for the other case.
 */
package fit.vitruve.vitruve.presentation.utils

sealed class ResultWithError<T, V>(
    val successValueOrNull: T?,
    val errorValueOrNull: V?,
) {
    data class Success<T, V>(val successValue: T) : ResultWithError<T, V>(successValue, null)

    data class Error<T, V>(val errorValue: V) : ResultWithError<T, V>(null, errorValue)
}
