/*
 * Drives the training-history tab and a day's detail from the app's start, using finished
 * trainings that the setup posts to the backend for BSQ and BP. choose picks an exercise through
 * the result-returning exercises list, rows lays a list out and reads its visible texts, and
 * option clicks an entry of the latest list dialog. The backend helpers post and read training
 * records whose times are objects with _seconds and _nanoseconds fields. Tests check both the rows
 * shown and the records stored after exports, edits, deletions and finishing. CSV exports are
 * captured by registering an output stream on the shadow content resolver before the export runs.
 */
package fit.vitruve.vitruve.history

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.components.VitruveProgressView
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.trainingHistoryDetail.TrainingHistoryDetailActivity
import fit.vitruve.vitruve.presentation.views.trainingHistoryDetail.TrainingHistoryDetailActivityIntent
import fit.vitruve.vitruve.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Calendar

/**
 * The history tab and a day's detail, from the app's start, on trainings of two
 * exercises on two days (4 and 6 March 2024) that the backend stand-in holds.
 */
class TrainingHistoryTest : AppTest() {

    private lateinit var main: MainMenuBottomNavigationActivity
    /**
     * Looked up on each read, so after a tab switch it finds the newly created list. It is null
     * while the history tab is not shown.
     */
    private val days get() = main.findViewById<RecyclerView>(R.id.training_info_recycler_view_training_history)

    @Before
    fun twoExercisesOnTwoDays() {
        registeredUser()
        // Each exercise gets a training on day 4 at its weight and one on day 6 at weight + 10:
        // BSQ 100 and 110, BP 60 and 70. Each repetition's rm is weight + 20.
        for ((exercise, weight) in listOf("BSQ" to 100, "BP" to 60)) {
            training(exercise, 4, weight)
            training(exercise, 6, weight + 10)
        }
        startApp()
        main = launch(MainMenuBottomNavigationActivity::class.java, nextStartedActivity()).get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_main_menu).selectedItemId =
            R.id.navigation_training_history
        // Waits until the history tab's list view exists.
        waitUntil("the history tab") { days != null }
    }

    @Test
    fun theTabListsTheChosenExercisesDaysExportsOneAndDeletesOne() {
        choose("Bench press")
        // Days come newest first, and each row shows the training's rm rather than its set weight:
        // BP 70 + 20 = 90 and 60 + 20 = 80.
        assertEquals(listOf(listOf("Wed, 6 Mar 2024", "90 kg"), listOf("Mon, 4 Mar 2024", "80 kg")), rows(days, 2))
        choose("Low bar back squat")
        assertEquals(listOf(listOf("Wed, 6 Mar 2024", "130 kg"), listOf("Mon, 4 Mar 2024", "120 kg")), rows(days, 2))

        // The stream must be registered before the export so that the written bytes are captured.
        val documents = documents()
        days.getChildAt(0).performLongClick()
        // The second entry of the long-press menu exports the day and then opens a share chooser.
        option(1)
        waitUntil("the spreadsheet's share sheet") { shadowOf(main).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
        // Every column comes from the day-6 BSQ training: weight 110, and mpv_2 = 0.(9 - n) for
        // repetitions 1 to 3, which gives 0.8, 0.7 and 0.6.
        assertEquals(listOf("1,1,110,1,Concentric,0.8", "1,1,110,2,Concentric,0.7", "1,1,110,3,Concentric,0.6"), repetitions(documents))
        assertEquals("Document save success: sdcard/Documents", ShadowToast.getTextOfLatestToast())

        days.getChildAt(1).performLongClick()
        // The first entry deletes the day, after the confirmation dialog's positive button is
        // pressed.
        option(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(listOf("Wed, 6 Mar 2024", "130 kg")), rows(days, 1))
        // Only the day-6 BSQ training is left on the backend.
        assertEquals(listOf(6), trainings("BSQ").map { day(it) })
    }

    @Test
    fun theDetailExportsEditsDeletesAndFinishesTrainings() {
        // Position 0 is the newest day, so this opens the day-6 BSQ training with its 3
        // repetitions.
        var detail = openDay("Low bar back squat", 0)
        var repetitions = detail.findViewById<RecyclerView>(R.id.repetitions_recycler_view_training_history_detail)
        rows(repetitions, 3)
        val documents = documents()
        shadowOf(detail).clickMenuItem(R.id.share_training_day_button_training_history_detail_menu)
        waitUntil("the spreadsheet") { documents.size() > 0 }
        assertEquals(listOf("1,1,110,1,Concentric,0.8", "1,1,110,2,Concentric,0.7", "1,1,110,3,Concentric,0.6"), repetitions(documents))

        // A repetition removed from the set: the set is saved without it, at its weight.
        repetitions.getChildAt(1).findViewById<View>(R.id.row_with_phase_linear_layout_training_item).performClick()
        option(0)
        save(detail)
        // trainings("BSQ").last() is expected to be the day-6 record, the same one the detail
        // showed.
        val set = get("trainingRecords/${trainings("BSQ").last().get("_id").asString}").getAsJsonArray("series")[0].asJsonObject
        assertEquals(110, set.get("weight").asInt)
        // The second repetition (0.7) is gone, and 0.8 and 0.6 keep their order.
        assertEquals(listOf(0.8, 0.6), set.getAsJsonArray("repetitions").map { it.asJsonObject.get("mpv_2").asDouble })

        // A training's only set removed: the training is deleted.
        detail = openDay("Bench press", 1)
        repetitions = detail.findViewById(R.id.repetitions_recycler_view_training_history_detail)
        rows(repetitions, 3)
        // Tapping a set's header and choosing the first option removes the whole set. Position 1
        // was the day-4 BP training.
        repetitions.getChildAt(0).findViewById<View>(R.id.section_header_linear_layout_training_item).performClick()
        option(0)
        save(detail)
        assertEquals(listOf(6), trainings("BP").map { day(it) })

        // The tab lists finished trainings only: an open one is shown through the same intent.
        val open = training("BP", 6, 90, finished = false)
        // Reuses the exercise carried by the previous detail's intent and passes the open
        // training's id.
        detail = launch(TrainingHistoryDetailActivity::class.java, TrainingHistoryDetailActivityIntent(main,
            TrainingHistoryDetailActivityIntent.Data(TrainingHistoryDetailActivityIntent.Data(detail.intent).exercise, listOf(open)))).get()
        val finish = detail.findViewById<View>(R.id.save_day_button_training_history_detail)
        // The finish button appears once the open training has loaded.
        waitUntil("the open training") { finish.visibility == View.VISIBLE }
        finish.performClick()
        waitUntil("the finished day") { detail.isFinishing }
        // Finishing the day stores an endDate on that record.
        assertTrue(get("trainingRecords/$open").has("endDate"))
    }

    @Test
    fun aPullBeforeAnyExerciseIsChosenLeavesTheTabWorking() {
        // Nothing to reload yet: the spinner stops, and the exercise can still be chosen.
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.refresh_swipe_refresh_training_history)
        pull(refresh)
        // Checked at once after the listener runs, with no wait.
        assertFalse(refresh.isRefreshing)

        choose("Low bar back squat")
        rows(days, 2)
    }

    @Test
    fun aDayTappedWhileItsExerciseCannotBeFetchedShowsTheFailureOnce() {
        choose("Low bar back squat")
        rows(days, 2)
        // Back on the tab, the exercise is the stored choice, fetched again on each refresh.
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_main_menu)
        // Keeps the old list so the wait can tell when the tab has built a new one.
        val left = days
        tabs.selectedItemId = R.id.navigation_exercises
        tabs.selectedItemId = R.id.navigation_training_history
        waitUntil("the history tab again") { days !== left && days?.adapter?.itemCount == 2 }
        // The exercise is deleted elsewhere: fetching it fails, while its trainings stay listed.
        request("DELETE", "exercisesVitruveUser/${exerciseIds.getValue("BSQ")}?hardDelete=true")
        // Keeps the first failure's snackbar so that the later pull waits for a different one.
        val failed = pullUntilSnackbar(null)
        rows(days, 2)

        // A tap on a day shows the failure; the next refresh's failure is not shown for it again.
        val dialogs = ShadowDialog.getShownDialogs().size
        days.getChildAt(0).performClick()
        waitUntil("the failure") { ShadowDialog.getShownDialogs().size == dialogs + 1 }
        ShadowDialog.getLatestDialog().dismiss()
        // The second failure is shown as a new snackbar, and the dialog count stays at one more
        // than before the tap.
        pullUntilSnackbar(failed)
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun aDayOfSeveralTrainingsListsEveryRowAndClosesOnlyWhenAllAreSaved() {
        // The last BSQ record is the day-6 training. A second day-6 training at hour 12 with
        // weight 120 makes 3 day rows.
        val kept = trainings("BSQ").last().get("_id").asString
        val gone = training("BSQ", 6, 120, hour = 12)
        choose("Low bar back squat")
        rows(days, 3)
        // Position 0 is the newest row, the day that now holds two trainings.
        days.getChildAt(0).performClick()
        var intent: Intent? = null
        waitUntil("the day's detail") {
            intent = shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == TrainingHistoryDetailActivity::class.java.name }
            intent != null
        }
        val detail = launch(TrainingHistoryDetailActivity::class.java, intent!!).get()
        val repetitions = detail.findViewById<RecyclerView>(R.id.repetitions_recycler_view_training_history_detail)
        // The list is told of each row that a set adds.
        val shown = repetitions.adapter!!.itemCount
        var inserted = 0
        repetitions.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += itemCount }
        })
        rows(repetitions, 6)
        // With 3 repetition rows per training, the two trainings give 6 rows. Every row added
        // after the observer was registered must have been reported as an insertion.
        assertEquals(6 - shown, inserted)

        // One of the day's trainings is deleted elsewhere meanwhile: its update fails, the other's
        // goes through, and the screen stays open with the failure shown.
        request("DELETE", "userTrainings/$gone")
        repetitions.getChildAt(1).findViewById<View>(R.id.row_with_phase_linear_layout_training_item).performClick()
        option(0)
        detail.findViewById<View>(R.id.save_changes_button_training_history_detail).performClick()
        val progress = detail.findViewById<VitruveProgressView>(R.id.loading_progress_bar_training_history_detail)
        waitUntil("both answers") { !progress.isShowing && ShadowDialog.getLatestDialog()?.isShowing == true }
        // The kept training still gets its update, with one repetition fewer: 3 - 1 = 2.
        waitUntil("the kept training's update") { get("trainingRecords/$kept").getAsJsonArray("series")[0].asJsonObject.getAsJsonArray("repetitions").size() == 2 }
        // Runs the main looper for about 300 ms of idle time so that any delayed close would
        // happen before the assertion.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertFalse(detail.isFinishing)
    }

    // The app's screens

    /** Pulls the list down and waits for a snackbar other than [shown], as a failed exercise fetch shows. */
    private fun pullUntilSnackbar(shown: View?): View {
        // Each poll walks the whole window tree, because the snackbar is attached somewhere under
        // the decor view.
        pull(main.findViewById(R.id.refresh_swipe_refresh_training_history))
        var snackbar: View? = null
        waitUntil("the snackbar") {
            snackbar = views(main.window.decorView).firstOrNull { it is SnackbarContentLayout && it !== shown }
            snackbar != null
        }
        return snackbar!!
    }

    /**
     * Depth-first, and the root view comes first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** What a swipe down on the list ends in, once the spinner has settled. */
    private fun pull(refresh: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    private fun choose(exercise: String) {
        // Until the tab has loaded, a click asks to wait; the result goes back under the code of
        // the request that the click made.
        var picker: ShadowActivity.IntentForResult? = null
        // Drains any result-returning starts left over, so the click below is matched only against
        // intents it produced itself.
        while (shadowOf(main).nextStartedActivityForResult != null) continue
        waitUntil("the exercises list") {
            main.findViewById<View>(R.id.select_exercise_exercise_picker_row_training_history).performClick()
            // The click is repeated until it starts the picker. The last intent queued is the one
            // that is kept.
            picker = generateSequence { shadowOf(main).nextStartedActivityForResult }.lastOrNull()
            picker != null
        }
        val list = launch(ExercisesListActivity::class.java, picker!!.intent).get()
        val exercises = list.findViewById<RecyclerView>(R.id.exercises_recycler_view_exercises_list)
        val refresh = list.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_exercises_list)
        // Waits for the list's refresh to end and for a row showing the name, then clicks the
        // first such row.
        waitUntil("the exercises") { !refresh.isRefreshing && (0 until exercises.childCount).any { exercise in texts(exercises.getChildAt(it)) } }
        (0 until exercises.childCount).map { exercises.getChildAt(it) }.first { exercise in texts(it) }.performClick()
        // Sends the list's result to the menu's result registry under the picker's request code,
        // as returning from the activity would.
        main.activityResultRegistry.dispatchResult(picker!!.requestCode, shadowOf(list).resultCode, shadowOf(list).resultIntent)
    }

    private fun openDay(exercise: String, position: Int): TrainingHistoryDetailActivity {
        choose(exercise)
        // Both days must be listed before position is used: 0 is the newest day and 1 the older
        // one.
        rows(days, 2)
        days.getChildAt(position).performClick()
        var intent: Intent? = null
        waitUntil("the day's detail") {
            intent = shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == TrainingHistoryDetailActivity::class.java.name }
            intent != null
        }
        return launch(TrainingHistoryDetailActivity::class.java, intent!!).get()
    }

    private fun save(detail: TrainingHistoryDetailActivity) {
        detail.findViewById<View>(R.id.save_changes_button_training_history_detail).performClick()
        waitUntil("the saved detail to close") { detail.isFinishing }
        // A saved detail closes with RESULT_OK, which the tab uses to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
    }

    private fun option(index: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The shown texts of each row, once the list holds [count] rows. */
    private fun rows(list: RecyclerView, count: Int): List<List<String>> {
        waitUntil("$count rows") { list.adapter?.itemCount == count }
        // A fixed 1080 × 4000 layout is large enough to give each of the few rows a child view, so
        // childCount matches the rows read.
        list.measure(1080, 4000)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /**
     * Hidden views and empty texts are left out. Each row's texts come in depth-first order.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull((view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() })
    }

    /**
     * The bytes of the next file that the app adds to the media store (Robolectric keeps none), and
     * a check that it goes to Documents.
     */
    private fun documents() = ByteArrayOutputStream().also {
        // Any write to the external files URI ending in /1 goes into this stream.
        shadowOf(main.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Files.getContentUri("external")}/1"), it)
    }

    /** Training, set, weight, repetition, phase and velocity of each row of the saved CSV. */
    private fun repetitions(documents: ByteArrayOutputStream): List<String> {
        // Checks the most recent insert: it must go to Documents under the day-6 file name.
        val added = shadowOf(main.contentResolver).insertStatements.last().contentValues
        assertEquals(Environment.DIRECTORY_DOCUMENTS, added.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("training_2024-03-06.csv", added.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Drops the header and blank lines, then keeps columns 1 to 6 (subList(1, 7)), leaving out
        // column 0 and anything after column 6.
        return documents.toString().lines().drop(1).filter { it.isNotEmpty() }.map { it.split(",").subList(1, 7).joinToString(",") }
    }

    // The backend stand-in

    private fun training(exercise: String, day: Int, weight: Int, finished: Boolean = true, hour: Int = 10): String {
        // Local time on the given day and hour, in seconds. Repetition n is stamped start + n, and
        // a finished training ends at start + 600.
        val start = Calendar.getInstance().apply { set(2024, Calendar.MARCH, day, hour, 0, 0) }.timeInMillis / 1000
        val repetitions = (1..3).joinToString(",") {
            """{"rm":${weight + 20},"rom":50,"mpv_2":0.${9 - it},"maxSpeed":1.${9 - it},"type":"C","timestamp":${time(start + it)}}"""
        }
        // getValue throws for an exercise code that the backend did not list.
        val id = exerciseIds.getValue(exercise)
        return request("POST", "trainingRecords", """{"startDate":${time(start)},${if (finished) "\"endDate\":${time(start + 600)}," else ""}
            "exercise":"$id","exerciseId":"$exercise","mainVelocityMetric":"MPV","maxWeightRecord":$weight,"maxRm":${weight + 20},
            "series":[{"weight":$weight,"timestamp":${time(start + 1)},"repetitions":[$repetitions]}]}""").let(JsonParser::parseString).asJsonObject.get("_id").asString
    }

    /**
     * Fetched once, on first use, as a map from exerciseId to _id. It is not refreshed after later
     * deletions.
     */
    private val exerciseIds by lazy {
        JsonParser.parseString(request("GET", "exercisesCreatingThemIfNecessary")).asJsonArray.associate { it.asJsonObject.get("exerciseId").asString to it.asJsonObject.get("_id").asString }
    }

    /**
     * Records come back filtered by exerciseId, in the order the backend returns them.
     */
    private fun trainings(exercise: String) = JsonParser.parseString(request("GET", "trainingRecords?exerciseId=$exercise")).asJsonArray.map { it.asJsonObject }

    private fun day(training: JsonObject) =
        Calendar.getInstance().apply { timeInMillis = training.getAsJsonObject("startDate").get("_seconds").asLong * 1000 }.get(Calendar.DAY_OF_MONTH)

    private fun get(path: String) = JsonParser.parseString(request("GET", path)).asJsonObject

    private fun time(seconds: Long) = """{"_seconds":$seconds,"_nanoseconds":0}"""

}
