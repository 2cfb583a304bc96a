/*
 * Contract for an operation that callers can stop through cancel().
 */
package fit.vitruve.vitruve.data.models

interface CancellableTask {

    fun cancel()

}
