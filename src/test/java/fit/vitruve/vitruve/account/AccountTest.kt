package fit.vitruve.vitruve.account

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.login.LoginActivity
import fit.vitruve.vitruve.testing.AppTest

import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The account jobs' common steps: reaching the login screen from the start, filling forms, reading dialogs. */
abstract class AccountTest : AppTest() {

    /** Starts the app with nobody signed in and opens the login screen it goes to. */
    fun openLogin(): LoginActivity {
        FirebaseAuth.getInstance().signOut()
        startApp()
        return launch(LoginActivity::class.java, next(LoginActivity::class.java)).get()
    }

    /** The next activity the app starts, which must be [activityClass]. */
    fun next(activityClass: Class<out Activity>): Intent =
        nextStartedActivity(activityClass.simpleName).also {
            assertEquals(activityClass.name, it.component?.className)
        }

    fun logIn(login: LoginActivity, email: String, password: String = PASSWORD) {
        login.type(R.id.email_text_field_login, email)
        login.type(R.id.password_text_field_login, password)
        login.findViewById<View>(R.id.login_button_login).performClick()
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Picks the dropdown entry at [position] as a tap on the list would. */
    fun Activity.pick(id: Int, position: Int) = findViewById<AutoCompleteTextView>(id).run {
        onItemClickListener.onItemClick(ListView(context).also { it.adapter = adapter }, null, position, position.toLong())
    }

    /** Waits for a dialog that says [text] and returns it. */
    fun dialogSaying(text: String): Dialog {
        waitUntil("a dialog saying $text") { ShadowDialog.getLatestDialog()?.let { text in it.texts() } == true }
        return ShadowDialog.getLatestDialog()
    }

    fun Dialog.texts(): List<String> = window!!.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    fun string(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)
}
