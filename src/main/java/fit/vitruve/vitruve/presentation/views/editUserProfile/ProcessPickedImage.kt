/*
 * Turns a picked image Uri into JPEG bytes and applies them to the edit-profile dialog. invoke
 * decodes the bitmap through ResourcesCompat, compresses it into a byte array and frees the
 * bitmap. It then posts the view changes to the UI thread: the circle-cropped preview, the remove
 * button and the stored selectedImageData, followed by formStateChanged. Any failure is recorded
 * to Crashlytics and shown as an error on the UI thread.
 */
package fit.vitruve.vitruve.presentation.views.editUserProfile

import android.graphics.Bitmap
import android.net.Uri
import android.view.View

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.UpdateNullableValue
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.extensions.fixImageQuality
import fit.vitruve.vitruve.presentation.utils.extensions.showError

import java.io.ByteArrayOutputStream

private class ProcessPickedImage(
    private val dialog: EditUserBottomDialog,
    private val imageUri: Uri
) : () -> Unit {
    override fun invoke() {
        try {
            val resourcesCompat: ResourcesCompat = ResourcesCompat(dialog.requireContext())
            val bitmap = resourcesCompat.getImage(imageUri)
            val stream = ByteArrayOutputStream()
            // Quality 100 is the highest JPEG setting; only these bytes are kept for the update.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val imageData = stream.toByteArray()
            // Safe to free here because the preview below is loaded from the Uri, not from this
            // bitmap.
            bitmap.recycle()
            dialog.requireActivity().runOnUiThread {
                dialog.apply {
                    GlideApp.with(this)
                        .load(imageUri)
                        .fixImageQuality()
                        .circleCrop()
                        .into(binding.profilePictureImageViewEditUser)
                    binding.removeProfilePictureFabEditUser.visibility = View.VISIBLE
                    selectedImageData = UpdateNullableValue.Value(imageData)
                    formStateChanged()
                }
            }
        } catch (t: Throwable) {
            Firebase.crashlytics.recordException(t)
            dialog.requireActivity().runOnUiThread {
                dialog.requireContext().showError(R.string.vitruve_error_picking_image, null, null)
            }
        }
    }
}
