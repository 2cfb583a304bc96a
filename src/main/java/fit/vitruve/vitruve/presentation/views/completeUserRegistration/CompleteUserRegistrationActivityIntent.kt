/*
 * Builds the Intent that opens CompleteUserRegistrationActivity, storing the login data,
 * registration type and already-registered flag as extras. The receiving side rebuilds the same
 * Data from the Intent with its secondary constructor, which reads the extras back under the same
 * enum-name keys.
 */
package fit.vitruve.vitruve.presentation.views.completeUserRegistration

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.data.models.user.UserRegistrationType
import fit.vitruve.vitruve.domain.models.user.UserLoginData

class CompleteUserRegistrationActivityIntent(context: Context, val data: Data): Intent(context, CompleteUserRegistrationActivity::class.java) {
    class Data(val userLoginData: UserLoginData, val registrationType: UserRegistrationType, val isUserRegistered: Boolean) {
        /**
         * Expects an Intent built by this class: each non-null cast throws if its extra is absent
         * or has another type.
         */
        constructor(intent: Intent): this(
            intent.getSerializableExtra(Key.USER_LOGIN_DATA.name) as UserLoginData,
            intent.getSerializableExtra(Key.REGISTRATION_TYPE.name) as UserRegistrationType,
            intent.getSerializableExtra(Key.IS_USER_REGISTERED.name) as Boolean
        )
    }
    /**
     * The keys are the enum constant names, so renaming a constant changes the key used on both
     * the writing and the reading side.
     */
    private enum class Key {
        USER_LOGIN_DATA,
        REGISTRATION_TYPE,
        IS_USER_REGISTERED
    }
    /**
     * The extras are written during construction, so every instance carries all three extras as
     * soon as it is created.
     */
    init {
        putExtra(Key.USER_LOGIN_DATA.name, data.userLoginData)
        putExtra(Key.REGISTRATION_TYPE.name, data.registrationType)
        putExtra(Key.IS_USER_REGISTERED.name, data.isUserRegistered)
    }
}
