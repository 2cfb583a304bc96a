/*
 * Single-listener flow: collect replaces any earlier callback, and emit calls the current one or
 * nothing when unset.
 */
package fit.vitruve.vitruve.domain.utils.vitruveFlow

class VitruveMutableFlow<T> : VitruveFlowEmitter<T>, VitruveFlowCollector<T> {

    var callback: ((value: T) -> Unit)? = null
    override fun emit(value: T) {
        callback?.invoke(value)
    }

    override fun collect(valueCallback: (value: T) -> Unit) {
        callback = valueCallback
    }
}
