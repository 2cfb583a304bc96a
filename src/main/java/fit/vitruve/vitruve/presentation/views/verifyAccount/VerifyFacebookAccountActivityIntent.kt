/*
 * Builds the intent that opens the Facebook verification screen, storing the email under the enum
 * name. Data reads the extra back on the receiving side.
 */
package fit.vitruve.vitruve.presentation.views.verifyAccount

import android.content.Context
import android.content.Intent

class VerifyFacebookAccountActivityIntent(
    context: Context,
    val data: Data,
) : Intent(
    context,
    VerifyFacebookAccountActivity::class.java
) {
    private enum class Key {
        EMAIL,
    }

    class Data(val email: String) {
        /**
         * A missing extra makes the cast fail and throw.
         */
        constructor(intent: Intent) : this(
            email = intent.getStringExtra(Key.EMAIL.name) as String,
        )
    }

    init {
        putExtra(Key.EMAIL.name, data.email)
    }
}
