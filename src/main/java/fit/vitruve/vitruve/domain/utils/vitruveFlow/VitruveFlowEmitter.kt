/*
 * Contract for pushing a single value out to listeners.
 */
package fit.vitruve.vitruve.domain.utils.vitruveFlow

interface VitruveFlowEmitter<T> {
    fun emit(value: T)
}
