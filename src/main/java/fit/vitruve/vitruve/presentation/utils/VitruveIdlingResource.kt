/*
 * Espresso idling resource shared as one instance. setIdle(false) marks it busy so Espresso waits;
 * setIdle(true) marks it idle and notifies the registered callback.
 */
package fit.vitruve.vitruve.presentation.utils

import androidx.test.espresso.IdlingResource
import java.util.concurrent.atomic.AtomicBoolean

object VitruveIdlingResource : IdlingResource {
    /**
     * Volatile, so a callback registered on one thread is seen by another thread calling setIdle.
     */
    @Volatile
    private var resourceCallback: IdlingResource.ResourceCallback? = null
    private val isIdle = AtomicBoolean(true)
    override fun getName(): String = "loading"

    override fun isIdleNow(): Boolean = isIdle.get()

    override fun registerIdleTransitionCallback(resourceCallback: IdlingResource.ResourceCallback) {
        this.resourceCallback = resourceCallback
    }

    fun setIdle(isIdleNow: Boolean) {
        isIdle.set(isIdleNow)
        // The callback fires on every setIdle(true), even if the resource was already idle.
        if (isIdleNow) {
            resourceCallback?.onTransitionToIdle()
        }
    }
}
