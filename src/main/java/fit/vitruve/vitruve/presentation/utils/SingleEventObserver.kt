package fit.vitruve.vitruve.presentation.utils

import androidx.lifecycle.Observer

/**
 * A single event observer is an observer of any non-null object [T] that invokes
 * a particular behavior (defined with the callback [onEventUnhandledContent])
 * at the first observation it makes of a non-consumed content.
 */
class SingleEventObserver<T>(private val onEventUnhandledContent: (T) -> Unit): Observer<SingleEvent<out T>> {

    /**
     * The callback runs only when getContentIfNotHandled returns a value; content already handled
     * is ignored.
     */
    override fun onChanged(event: SingleEvent<out T>) {
        event.getContentIfNotHandled()?.let { value ->
            onEventUnhandledContent(value)
        }
    }

}
