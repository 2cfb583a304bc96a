/*
 * Collects small Android helpers: delayed calls on the main thread, dp and px conversion by system
 * display density, file path to Uri lookup, screen measurements and the keep-screen-on window
 * flag. Each function stands alone and the object keeps no state.
 */
package fit.vitruve.vitruve.presentation.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import androidx.annotation.IntRange
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.presentation.utils.extensions.vitruveUri
import java.io.File
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object Utils {

    fun runAfterDelay(
        @IntRange(from = 0L) delayInMilliseconds: Long,
        function: () -> Unit,
    ) {
        // A new main-looper Handler per call means the function runs on the main thread whatever
        // thread calls this, and no handle is kept to cancel it.
        Handler(Looper.getMainLooper()).postDelayed({ function() }, delayInMilliseconds)
    }

    fun dpToPx(dp: Int): Int {
        return dpToPxF(dp).roundToInt()
    }

    fun dpToPxF(dp: Int): Float {
        // Uses the system density, not a Context's; e.g. 10 dp at 2.75 gives 27.5 px, which dpToPx
        // rounds to 28.
        return dp * Resources.getSystem().displayMetrics.density
    }

    fun pxToDp(px: Int): Int {
        return pxToDpF(px).roundToInt()
    }

    fun pxToDpF(px: Int): Float {
        return px / Resources.getSystem().displayMetrics.density
    }

    fun filePathToUriIfExists(filePath: String?): Uri? {
        return try {
            if (filePath == null) {
                null
            } else {
                val file = File(filePath)
                if (file.exists()) {
                    file.vitruveUri(GlobalApplication.appContext)
                } else {
                    null
                }
            }
        } catch (e: Throwable) {
            // Any throwable, including one from vitruveUri, is logged, reported to Crashlytics and
            // turned into the same null as a missing file.
            Log.w("FilePathToUri", e.message ?: "error")
            Firebase.crashlytics.recordException(e)
            null
        }
    }

    /**
     * Calculates the diagonal screen size in inches
     */
    fun screenInches(context: Context): Float {
        val dm = context.resources.displayMetrics
        // Pixels over dots per inch gives inches per axis, e.g. 1080/400 = 2.7 and 1920/400 = 4.8
        // give a diagonal near 5.51.
        val x = dm.widthPixels / dm.xdpi
        val y = dm.heightPixels / dm.ydpi
        return sqrt(x.pow(2) + y.pow(2))
    }

    data class ScreenSize(val width: Int, val height: Int)

    fun screenSize(context: Context): ScreenSize {
        val dm = context.resources.displayMetrics
        return ScreenSize(dm.widthPixels, dm.heightPixels)
    }

    fun isLandscape(context: Context): Boolean {
        val screenSize = screenSize(context)
        // A square screen counts as portrait.
        return screenSize.width > screenSize.height
    }

    fun keepScreenOn(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun dontKeepScreenOn(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * A blank but non-empty string such as a single space is returned unchanged.
     */
    fun toStringOrNull(value: String?): String? = if(value.isNullOrEmpty()) null else value
}
