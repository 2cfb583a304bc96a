/*
 * Maps files to content URIs using the FileProvider authority read from string resources, and
 * deletes files with a content-resolver fallback.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

import java.io.File

fun File.vitruveUri(context: Context): Uri {
    return FileProvider.getUriForFile(context, ResourcesCompat(context).getString(R.string.vitruve_file_provider), this)
}

fun File.vitruveDelete(context: Context) {
    runCatching {
        if (exists()) delete()
    }

    // Reached only when the direct delete left the file in place; runCatching swallows any failure
    // in either block.
    runCatching {
        if (exists()) {
            val uri = vitruveUri(context)
            context.contentResolver.delete(uri, null, null)
        }
    }
}
