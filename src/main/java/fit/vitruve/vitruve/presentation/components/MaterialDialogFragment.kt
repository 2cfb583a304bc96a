/*
 * Base dialog fragment that wraps whatever onCreateView returns in a Material alert dialog and
 * keeps that view so getView returns it. Subclasses provide content through onCreateView, and an
 * optional extra listener runs after the fragment's own dismiss handling.
 */
package fit.vitruve.vitruve.presentation.components

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

open class MaterialDialogFragment : DialogFragment() {

    private var dialogView: View? = null

    private var onDismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Resolved through getInjected on every read rather than cached in the fragment.
     */
    protected val sessionData: SessionData
        get() = getInjected(SessionData::class)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = MaterialAlertDialogBuilder(requireContext(), theme)
        // A null container is passed because the view is handed to the dialog builder instead of
        // being attached to a parent.
        dialogView =
            onCreateView(LayoutInflater.from(requireContext()), null, savedInstanceState)
        dialogBuilder.setView(dialogView)

        return dialogBuilder.create()
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        onDismissListener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    override fun getView(): View? {
        return dialogView
    }
}
