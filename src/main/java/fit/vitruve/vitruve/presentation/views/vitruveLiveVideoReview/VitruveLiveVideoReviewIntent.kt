/*
 * Builds the launch intent for the review activity, storing the file path as an extra keyed by
 * FILE_PATH. Data reads it back and throws if that extra is absent.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveVideoReview

import android.content.Context
import android.content.Intent

class VitruveLiveVideoReviewIntent(
    context: Context,
    @get:JvmName("getData_2") val data: Data
) : Intent(context, VitruveLiveVideoReviewActivity::class.java) {
    init {
        putExtra(Key.FILE_PATH.name, data.filePath)
    }

    class Data(val filePath: String) {
        constructor(intent: Intent) : this(
            intent.getStringExtra(Key.FILE_PATH.name) as String
        )
    }

    private enum class Key {
        FILE_PATH
    }
}
