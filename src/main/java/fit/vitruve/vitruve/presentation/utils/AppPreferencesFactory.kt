/*
 * Fetches DefaultAppPreferences from the registry and binds it to the given Context before
 * returning it, so callers receive preferences ready for use.
 */
package fit.vitruve.vitruve.presentation.utils

import android.content.Context
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

object AppPreferencesFactory {

    fun create(context: Context): AppPreferences {
        val appPreferences = getInjected(DefaultAppPreferences::class)
        appPreferences.buildSharedPreferencesWithContext(context)

        return appPreferences
    }
}
