/*
 * Mutable icon record whose image is a Firebase Storage reference; either field may be null.
 */
package fit.vitruve.vitruve.presentation.models

import com.google.firebase.storage.StorageReference

data class ExerciseIconInfo(
    var imagePath: StorageReference?,
    var uniqueName: String?,
)
