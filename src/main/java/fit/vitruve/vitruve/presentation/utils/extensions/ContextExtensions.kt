/*
 * Gives any Context shortcuts to app helpers, success and error dialogs, toasts, snackbars and the
 * soft keyboard. The dialog, toast and snackbar functions first consult isActivityValid, so
 * nothing is shown when the context is an activity that is hidden, finishing or destroyed, and the
 * dialog functions then return null. Each dialog is built with VitruveAlertDialogBuilder and has
 * an OK button that only closes it. The caller's optional callbacks run when the dialog is
 * dismissed and when it is shown. The keyboard functions skip the validity check.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.utils.AppPreferences
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.PermissionsUtils
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ServicesUtils

val Context.appPreferences: AppPreferences get() = AppPreferencesFactory.create(this)

/**
 * Each read calls a constructor, so it builds a new helper wrapping this context; these getters
 * store nothing.
 */
val Context.servicesUtils get() = ServicesUtils(this)

val Context.permissionsUtils get() = PermissionsUtils(this)

val Context.resourcesCompat get() = ResourcesCompat(this)

/**
 * Returns the dialog after showing it, so the caller can dismiss it later, or returns null without
 * showing anything when the validity check fails.
 */
fun Context.showSuccess(@StringRes message: Int, onDismiss: (() -> Unit)?, onShow: (() -> Unit)?, ): AlertDialog? = run {
    if (!isActivityValid) return null

    val successDialog = VitruveAlertDialogBuilder(this)
        .setTitle(R.string.vitruve_success)
        .setIcon(R.drawable.ic_baseline_check_24)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> }
        .setOnDismissListener { onDismiss?.invoke() }
        .create()

    // The show listener is attached to the created dialog before show() is called, so onShow is in
    // place when the dialog appears.
    successDialog.setOnShowListener { onShow?.invoke() }
    successDialog.show()

    successDialog
}

/**
 * Shortcut with no callbacks; the result is still the dialog or null.
 */
fun Context.showSuccess(message: CharSequence) = showSuccess(message, null, null)

fun Context.showSuccess(@StringRes message: Int) = showSuccess(message, null, null)

/**
 * Same flow as the string-resource version, but it takes text that is already resolved.
 */
fun Context.showSuccess(message: CharSequence, onDismiss: (() -> Unit)?, onShow: (() -> Unit)?, ): AlertDialog? = run {
    if (!isActivityValid) return null

    val successDialog = VitruveAlertDialogBuilder(this)
        .setTitle(R.string.vitruve_success)
        .setIcon(R.drawable.ic_baseline_check_24)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> }
        .setOnDismissListener { onDismiss?.invoke() }
        .create()

    successDialog.setOnShowListener { onShow?.invoke() }
    successDialog.show()

    successDialog
}

/**
 * Mirrors showSuccess with the error icon and title; returns null when the activity check fails.
 */
fun Context.showError(@StringRes errorMessage: Int, onDismiss: (() -> Unit)?, onShow: (() -> Unit)?, ): AlertDialog? = run {
    if (!isActivityValid) return null

    val errorDialog = VitruveAlertDialogBuilder(this)
        .setIcon(R.drawable.ic_baseline_error_24)
        .setTitle(R.string.vitruve_error)
        .setMessage(errorMessage)
        .setPositiveButton(android.R.string.ok) { _, _ -> }
        .setOnDismissListener { onDismiss?.invoke() }
        .create()

    errorDialog.setOnShowListener { onShow?.invoke() }
    errorDialog.show()

    errorDialog
}

fun Context.showError(errorMessage: CharSequence) = showError(errorMessage, null, null)

fun Context.showError(@StringRes errorMessage: Int) = showError(errorMessage, null, null)

fun Context.showError(errorMessage: CharSequence, onDismiss: (() -> Unit)?, onShow: (() -> Unit)?, ): AlertDialog? = run {
    if (!isActivityValid) return null

    val errorDialog = VitruveAlertDialogBuilder(this)
        .setIcon(R.drawable.ic_baseline_error_24)
        .setTitle(R.string.vitruve_error)
        .setMessage(errorMessage)
        .setPositiveButton(android.R.string.ok) { _, _ -> }
        .setOnDismissListener { onDismiss?.invoke() }
        .create()

    errorDialog.setOnShowListener { onShow?.invoke() }
    errorDialog.show()

    errorDialog
}

fun Context.hideKeyboard(view: View) {
    val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the view's window token rather than the view itself; flag 0 adds no extra conditions on
    // hiding.
    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.showKeyboard(view: View) {
    val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT makes this an implicit request, not a forced one; the view is expected to hold
    // focus, as the EditText helper arranges.
    inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun Context.showToast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    // Returns silently when the check fails, so the caller gets no signal that nothing was shown.
    if (!isActivityValid) return
    Toast.makeText(this, text, duration).show()
}

fun Context.showToast(@StringRes textResourceId: Int, duration: Int = Toast.LENGTH_SHORT) {
    if (!isActivityValid) return
    Toast.makeText(this, textResourceId, duration).show()
}

fun Context.showSnackbar(view: View, @StringRes textResourceId: Int, duration: Int = Snackbar.LENGTH_SHORT) {
    // The snackbar attaches to the given view, while the validity check looks at this context.
    if (!isActivityValid) return
    Snackbar.make(view, textResourceId, duration).show()
}

/**
 * True for any context that is not an activity. For an activity, its decor view must be shown and
 * it must be neither destroyed nor finishing; an activity whose finish() was called yields false
 * even while still visible.
 */
val Context.isActivityValid: Boolean
    get() {
        val activity = this as? Activity
        // && binds tighter than ||, so all three activity conditions are grouped together after
        // the null test.
        return activity == null || activity.window.decorView.isShown && !activity.isDestroyed && !activity.isFinishing
    }
