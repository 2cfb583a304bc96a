/*
 * Material alert dialog builder subclass adding no behaviour of its own.
 */
package fit.vitruve.vitruve.presentation.components

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class VitruveAlertDialogBuilder(context: Context) :
    MaterialAlertDialogBuilder(context)
