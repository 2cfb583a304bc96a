/*
 * Builds the Intent that opens QuickTestReviewScreenActivity. It carries a repetition, the
 * exercise's default name and an optional video path as extras stored under the private Key names,
 * and it rebuilds the same Data from an incoming Intent.
 */
package fit.vitruve.vitruve.presentation.views.quickTestReviewScreen

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.training.NewVBTCamRepetition

/**
 * The getter is renamed because Intent already has a getData() method returning a Uri, which a
 * plain data property getter would clash with.
 */
class QuickTestReviewScreenActivityIntent(context: Context, @get:JvmName("getData_2") val data: Data) : Intent(context, QuickTestReviewScreenActivity::class.java) {
    class Data(
        val newVBTCamRepetition: NewVBTCamRepetition,
        val exerciseDefaultName: String,
        val videoFilePath: String?
    ) {
        constructor(intent: Intent): this(
            newVBTCamRepetition = intent.getSerializableExtra(Key.NEW_VBT_CAM_REPETITION.name) as NewVBTCamRepetition,
            exerciseDefaultName = intent.getStringExtra(Key.EXERCISE_DEFAULT_NAME.name)!!,
            videoFilePath = intent.getStringExtra(Key.VIDEO_FILE_PATH.name)
        )
    }

    private enum class Key {
        NEW_VBT_CAM_REPETITION,
        EXERCISE_DEFAULT_NAME,
        VIDEO_FILE_PATH
    }
    init {
        putExtra(Key.NEW_VBT_CAM_REPETITION.name, data.newVBTCamRepetition)
        putExtra(Key.VIDEO_FILE_PATH.name, data.videoFilePath)
        putExtra(Key.EXERCISE_DEFAULT_NAME.name, data.exerciseDefaultName)
    }
}
