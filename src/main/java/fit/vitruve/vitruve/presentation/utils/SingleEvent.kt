package fit.vitruve.vitruve.presentation.utils

/**
 * A value posted through LiveData that is handled once: a new observer, after a configuration
 * change for example, does not see it again.
 */
open class SingleEvent<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    /**
     * The content the first time it is asked for, null afterwards.
     */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
}
