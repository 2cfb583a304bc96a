/*
 * Gets app files out to other apps and to shared storage. Neither the sharing nor the save
 * functions throw for a missing file; they return null or a SaveMediaFileResult value. The two
 * saveMediaFileCompat entry points check in a fixed order: does the source exist, is the API level
 * Q or later, is the write permission held. Only then do they pick the MediaStore route or a plain
 * file copy. When the permission is missing, the save only launches the request and returns
 * PermissionsRequested, so the caller has to call again after the user answers. The object keeps
 * no state; every call is given its own context or resolver.
 */
package fit.vitruve.vitruve.presentation.utils

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import fit.vitruve.vitruve.presentation.models.SpreadsheetResult
import fit.vitruve.vitruve.presentation.utils.extensions.vitruveUri
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shares files through the system's share sheet and copies them to the public media folders: with
 * MediaStore from Android 10, else straight to the folder once the storage permission is granted.
 */
object ShareContentUtils {

    /**
     * Every outcome except IOError is a singleton object, so callers can compare with == or match
     * in a when; IOError keeps the exception for reporting.
     */
    abstract class SaveMediaFileResult {
        object Success : SaveMediaFileResult()
        object FileNotFound : SaveMediaFileResult()
        object PermissionsRequested : SaveMediaFileResult()
        object OtherError : SaveMediaFileResult()
        class IOError(val exception: IOException) : SaveMediaFileResult()
    }

    /**
     * shareIntent is null when the file was written but no shareable URI could be made for it.
     */
    class SpreadsheetShareResult(val spreadsheetFile: File, val shareIntent: Intent?)

    fun shareFileIntent(uri: Uri, context: Context): Intent =
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                /**
                 * Falls back to the wildcard MIME type when the resolver does not know the type of
                 * the URI.
                 */
                type = context.contentResolver.getType(uri) ?: "*/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                /**
                 * Lets the app picked in the chooser read the URI without any storage permission
                 * of its own.
                 */
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            null
        )

    /** Null when the file does not exist or cannot be shared. */
    fun shareFileIntent(file: File, context: Context): Intent? =
        if (file.exists()) runCatching { shareFileIntent(file.vitruveUri(context), context) }.getOrNull() else null

    /** Writes the day's spreadsheet to the cache, named by its date; null when it is empty. */
    fun saveSpreadsheetForTrainingDayIntent(
        context: Context,
        locale: Locale,
        spreadsheetResult: SpreadsheetResult
    ): SpreadsheetShareResult? {
        // isBlank means content made only of whitespace also returns null, and no file is written.
        if (spreadsheetResult.content.isBlank()) return null
        val name = SimpleDateFormat("yyyy-MM-dd", locale).format(spreadsheetResult.date)
        // The name has the pattern training_yyyy-MM-dd.csv, so a second export for the same day
        // overwrites the first in the cache.
        val file = File(context.cacheDir, "training_$name.csv")
        return try {
            // writeText replaces any earlier content and writes UTF-8 by default.
            file.writeText(spreadsheetResult.content)
            SpreadsheetShareResult(file, shareFileIntent(file, context))
        } catch (exception: IOException) {
            // A write failure gives the same null as blank content, so the caller cannot tell the
            // two apart.
            null
        }
    }

    fun saveMediaFileBelowAndroid10(file: File, directoryName: String): SaveMediaFileResult {
        if (!file.exists()) return SaveMediaFileResult.FileNotFound
        return try {
            // The result of mkdirs is ignored; a directory that already exists is fine, and one
            // that cannot be made shows up as an exception from the copy.
            val directory = Environment.getExternalStoragePublicDirectory(directoryName).apply { mkdirs() }
            // overwrite = true replaces a file with the same name already in the public folder.
            file.copyTo(File(directory, file.name), overwrite = true)
            SaveMediaFileResult.Success
        } catch (exception: IOException) {
            SaveMediaFileResult.IOError(exception)
        } catch (exception: Exception) {
            // Catches failures that are not IOExceptions, such as a SecurityException when the
            // storage permission is not held.
            SaveMediaFileResult.OtherError
        }
    }

    /** Copies the video to Movies and lists it in the media store. */
    fun saveMediaFileBelowAndroid10Updated(file: File, contentResolver: ContentResolver): SaveMediaFileResult {
        val result = saveMediaFileBelowAndroid10(file, Environment.DIRECTORY_MOVIES)
        // The media store row is added only after a successful copy.
        if (result == SaveMediaFileResult.Success) {
            // Builds again the path the copy above wrote to, so the row points at the copied file
            // and not at the source.
            val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), file.name)
            // A failed insert is swallowed, and the result stays Success because the file is
            // already in Movies.
            runCatching {
                contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    // On these older releases the deprecated DATA column is what ties the row to
                    // the copied file's absolute path.
                    @Suppress("DEPRECATION")
                    put(MediaStore.MediaColumns.DATA, saved.absolutePath)
                })
            }
        }
        return result
    }

    fun saveMediaFileCompat(
        source: File,
        context: Context,
        mimeType: String,
        directoryName: String,
        storagePermissionsLauncher: ActivityResultLauncher<Array<String>>
    ): SaveMediaFileResult = when {
        !source.exists() -> SaveMediaFileResult.FileNotFound
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
            saveWithMediaStore(source, context.contentResolver, mimeType, directoryName)
        !hasStoragePermission(context) -> {
            storagePermissionsLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            SaveMediaFileResult.PermissionsRequested
        }
        else -> saveMediaFileBelowAndroid10(source, directoryName)
    }

    /**
     * Same decision order as saveMediaFileCompat. Below Q, however, the copy always goes to Movies
     * through saveMediaFileBelowAndroid10Updated, and environmentDcim is used only on the
     * MediaStore path.
     */
    fun saveMediaFileCompatUpdated(
        file: File,
        context: Context,
        mimeType: String,
        environmentDcim: String,
        storagePermissionsLauncher: ActivityResultLauncher<Array<String>>,
        contentResolver: ContentResolver
    ): SaveMediaFileResult = when {
        !file.exists() -> SaveMediaFileResult.FileNotFound
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
            saveWithMediaStore(file, contentResolver, mimeType, environmentDcim)
        !hasStoragePermission(context) -> {
            storagePermissionsLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            SaveMediaFileResult.PermissionsRequested
        }
        else -> saveMediaFileBelowAndroid10Updated(file, contentResolver)
    }

    private fun hasStoragePermission(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    private fun saveWithMediaStore(
        file: File,
        contentResolver: ContentResolver,
        mimeType: String,
        directoryName: String
    ): SaveMediaFileResult {
        // Movies and DCIM go to the video collection; any other directory goes to the generic
        // external files collection.
        val collection = when (directoryName) {
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DCIM -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName)
        }
        return try {
            // A null URI from insert means no row was made, and OtherError is returned without
            // copying anything.
            val uri = contentResolver.insert(collection, values) ?: return SaveMediaFileResult.OtherError
            val output = contentResolver.openOutputStream(uri) ?: return SaveMediaFileResult.OtherError
            // use closes both streams even when the copy throws; the exception then reaches the
            // catches below.
            output.use { stream -> file.inputStream().use { it.copyTo(stream) } }
            SaveMediaFileResult.Success
        } catch (exception: IOException) {
            SaveMediaFileResult.IOError(exception)
        } catch (exception: Exception) {
            SaveMediaFileResult.OtherError
        }
    }
}
