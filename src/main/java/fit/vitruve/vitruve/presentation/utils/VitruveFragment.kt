/*
 * Base fragment that gives subclasses session data and locale from the injection container, read
 * again on every property access.
 */
package fit.vitruve.vitruve.presentation.utils

import androidx.fragment.app.Fragment
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import java.util.Locale

open class VitruveFragment :Fragment(){
    protected val sessionData: SessionData
        get() = getInjected()

    protected val locale: Locale
    get() = getInjected()
}
