// Stand-in for the image picker com.github.dhaval2404.imagepicker (not served here). It hands on to
// the system's own picker: the intent it gives asks for one openable image (ACTION_GET_CONTENT,
// image/*), and the picked image's Uri comes back as the result data's data. Cropping, compression
// and the size cap are not rebuilt: those calls are kept and leave the image as picked.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

object ImagePicker {
    /** The result code of a failed pick; the system's picker answers RESULT_OK or RESULT_CANCELED. */
    const val RESULT_ERROR = Activity.RESULT_FIRST_USER

    fun with(fragment: Fragment): Builder = Builder()

    class Builder internal constructor() {
        fun crop(): Builder = this

        fun compress(maxSize: Int): Builder = this

        fun maxResultSize(width: Int, height: Int): Builder = this

        /** Hands the picker's intent to onResult, which launches it. */
        fun createIntent(onResult: (Intent) -> Unit) {
            onResult(
                Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
            )
        }
    }
}
