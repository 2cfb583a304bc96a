/*
 * Packs the Data fields into extras of an Intent that starts MainMenuBottomNavigationActivity, and
 * Data's secondary constructor reads them back by the same Key names.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu

import android.content.Context
import android.content.Intent

class MainMenuActivityIntent(context: Context, val data: Data) : Intent(context, MainMenuBottomNavigationActivity::class.java) {
    init {
        putExtra(Key.FROM_LOGIN.name, data.fromLogin)
        putExtra(Key.TO_FRAGMENT.name, data.toFragment)
        putExtra(Key.REFRESH.name, data.refresh)
    }

    class Data(
        val fromLogin: Boolean,
        val toFragment: Int? = null,
        var refresh: Boolean? = false
    ) {
        /**
         * A missing TO_FRAGMENT extra reads back as 0, not null, and a missing REFRESH as false.
         */
        constructor(intent: Intent) : this(
            intent.getBooleanExtra(Key.FROM_LOGIN.name, false),
            intent.getIntExtra(Key.TO_FRAGMENT.name, 0),
            intent.getBooleanExtra(Key.REFRESH.name, false)
        )
    }

    enum class Key {
        FROM_LOGIN,
        TO_FRAGMENT,
        REFRESH
    }
}
