/*
 * Carries the verify-account screen's arguments in an Intent. The init block writes the Data
 * fields as extras under the private Key names, and Data(intent) reads them back in
 * VerifyAccountActivity.
 */
package fit.vitruve.vitruve.presentation.views.verifyAccount

import android.content.Context
import android.content.Intent

class VerifyAccountActivityIntent(context: Context,
                                  val intentData: Data
                                  ): Intent(context, VerifyAccountActivity::class.java) {

    private enum class Key {
        LOGIN,
        EMAIL,
        PASSWORD
    }

    init {
        putExtra(Key.LOGIN.name, intentData.login)
        putExtra(Key.EMAIL.name, intentData.email)
        putExtra(Key.PASSWORD.name, intentData.password)
    }

    class Data {
        val login: Boolean
        val email: String
        val password: String

        constructor(login: Boolean, email: String, password: String) {
            this.login = login
            this.email = email
            this.password = password
        }

        constructor(intent: Intent) {
            // An absent LOGIN extra reads as false. An absent EMAIL or PASSWORD extra makes the
            // String cast throw.
            login = intent.getBooleanExtra(Key.LOGIN.name, false)
            email = intent.getStringExtra(Key.EMAIL.name) as String
            password = intent.getStringExtra(Key.PASSWORD.name) as String
        }
    }
}
