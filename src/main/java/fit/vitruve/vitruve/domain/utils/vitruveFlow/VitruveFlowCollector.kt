/*
 * Contract for handing over one callback that receives emitted values.
 */
package fit.vitruve.vitruve.domain.utils.vitruveFlow

interface VitruveFlowCollector<T> {
    fun collect(valueCallback: (value: T) -> Unit)
}
