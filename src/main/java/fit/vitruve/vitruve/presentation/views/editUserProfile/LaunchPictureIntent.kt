/*
 * Function object that launches the given Intent through the dialog's
 * profileImagePickerResultLauncher.
 */
package fit.vitruve.vitruve.presentation.views.editUserProfile

import android.content.Intent

private class LaunchPictureIntent(private val dialog: EditUserBottomDialog) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        dialog.profileImagePickerResultLauncher.launch(intent)
    }
}
