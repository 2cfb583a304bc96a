/*
 * Base activity that, in onCreate, stores the Firebase Analytics instance and forces light mode.
 * It also exposes the locale and session data from the injection container.
 */
package fit.vitruve.vitruve.presentation.utils

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import java.util.Locale

open class VitruveActivity : AppCompatActivity() {
    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Firebase.analytics
        // setDefaultNightMode applies to the whole app, not only to this activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    }
    /**
     * Needs onCreate to have run first; otherwise reading the lateinit firebaseAnalytics throws
     * UninitializedPropertyAccessException.
     */
    protected fun sendUserUidToFireBaseAnalytics(uuid: String) {
        firebaseAnalytics.setUserId(uuid)
    }

    /**
     * The getter calls getInjected on every read, so nothing is cached in the activity.
     */
    protected val locale: Locale
        get() = getInjected()

    val sessionData: SessionData
        get() = getInjected()

}//End of Class: VitruveActivity()
