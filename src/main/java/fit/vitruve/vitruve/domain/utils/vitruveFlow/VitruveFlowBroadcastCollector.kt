/*
 * Contract for registering and removing value callbacks keyed by id.
 */
package fit.vitruve.vitruve.domain.utils.vitruveFlow

interface VitruveFlowBroadcastCollector<T> {
    fun collect(id: String, valueCallback: (value: T) -> Unit)
    fun removeCallback(id: String)
}
