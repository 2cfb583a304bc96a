/*
 * Lets a fragment reuse its host activity's message helpers, build small utility objects from its
 * context, and pass results back through the navigation back stack. setBackStackData writes into
 * the previous entry's saved state. After the pop, that entry becomes the current one, which
 * getBackStackData observes, so both sides must use the same key.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.view.View
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.android.material.snackbar.Snackbar

import fit.vitruve.vitruve.presentation.utils.AppPreferences
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.PermissionsUtils
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ServicesUtils

/**
 * These forwarders call requireActivity, so they throw when the fragment is not attached.
 */
fun Fragment.showError(message: Int) = requireActivity().showError(message, null, null)

fun Fragment.showSuccess(message: Int, onDismissListener: (() -> Unit)? = null) = requireActivity().showSuccess(message, onDismissListener, null)

fun Fragment.showError(message: CharSequence) = requireActivity().showError(message, null, null)

fun Fragment.showSuccess(message: CharSequence, onDismissListener: (() -> Unit)? = null) = requireActivity().showSuccess(message, onDismissListener, null)

fun Fragment.showToast(text: String, duration: Int = Toast.LENGTH_SHORT) = requireActivity().showToast(text, duration)
fun Fragment.showToast(@StringRes textResourceId: Int, duration: Int = Toast.LENGTH_SHORT) = requireActivity().showToast(textResourceId, duration)

/**
 *  Show Snackbar whose message is loaded from String resource id with provided [duration].
 *
 *  @param view is a view to find a suitable parent to show the Snackbar on it.
 *
 * */
fun Fragment.showSnackbar(view: View, @StringRes textResourceId: Int, duration: Int = Snackbar.LENGTH_SHORT) {
    // Checking activity first avoids the exception requireActivity would throw on a detached
    // fragment.
    if (this.activity != null && requireActivity().isActivityValid) {
        Snackbar.make(view, textResourceId, duration).show()
    }
}

/**
 * Each of these getters runs on every access and needs an attached fragment for requireContext.
 */
val Fragment.resourcesCompat: ResourcesCompat get() = ResourcesCompat(requireContext())

val Fragment.permissionsUtils: PermissionsUtils get() = PermissionsUtils(requireContext())

val Fragment.servicesUtils: ServicesUtils get() = ServicesUtils(requireContext())

val Fragment.appPreferences: AppPreferences get() = AppPreferencesFactory.create(this.requireContext())




/**
 * Nothing is stored if there is no previous back stack entry. A null keyTwo skips the second
 * value, and doBack false leaves this fragment on screen.
 */
fun <T : Any> Fragment.setBackStackData(keyOne: String, dataOne: T, keyTwo: String?, dataTwo: T?, doBack: Boolean = true) {
    findNavController().previousBackStackEntry?.savedStateHandle?.set(keyOne, dataOne)
    if(keyTwo != null) {
        findNavController().previousBackStackEntry?.savedStateHandle?.set(keyTwo, dataTwo)
    }
    if(doBack) { findNavController().popBackStack() }
}

fun <T : Any> Fragment.getBackStackData(key: String, result: (T) -> Unit) {
    // Observation is bound to viewLifecycleOwner, so this must be called once the view exists; a
    // value already stored is delivered when the observer becomes active.
    findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<T>(key)?.observe(viewLifecycleOwner) {
        result.invoke(it)
    }
}
