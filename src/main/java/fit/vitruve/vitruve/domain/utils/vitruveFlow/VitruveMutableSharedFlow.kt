/*
 * Multi-listener flow: callbacks are stored by id, so collecting again with the same id replaces
 * that callback, and emit calls every stored callback in unspecified HashMap order.
 */
package fit.vitruve.vitruve.domain.utils.vitruveFlow

class VitruveMutableSharedFlow<T> : VitruveFlowEmitter<T>, VitruveFlowBroadcastCollector<T> {

    private val callbacks = HashMap<String, (value: T) -> Unit>()
    override fun emit(value: T) {
        for (callback in callbacks) {
            callback.value.invoke(value)
        }

    }

    override fun collect(id: String, valueCallback: (value: T) -> Unit) {
        callbacks[id] = valueCallback
    }

    override fun removeCallback(id: String) {
        callbacks.remove(id)
    }

}
