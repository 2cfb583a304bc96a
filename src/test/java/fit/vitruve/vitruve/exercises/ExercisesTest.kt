/*
 * Drives the app under Robolectric, starting from a registered user, through the Exercises tab,
 * the new-training and 1RM exercise pickers, the exercise detail, the templates, the create and
 * edit form and the training settings. Each test checks what the screens show and what the backend
 * holds afterwards. The helpers build on each other: startAtTheMainMenu registers the user, starts
 * the app and follows it to the main menu, and openExercisesTab then selects the tab and waits for
 * its list. The follow, started, shown, row and rowNamed helpers poll until the next activity,
 * fragment or row exists before a test touches it. Backend state is read back through request
 * (exercises, exercise, strings), and backend.requests is searched to confirm that the app made a
 * call.
 */
package fit.vitruve.vitruve.exercises

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.presentation.components.VitruveProgressView
import fit.vitruve.vitruve.presentation.models.ExerciseInfo
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.views.createExercise.CreateExerciseActivity
import fit.vitruve.vitruve.presentation.views.createExercise.createExercise.CreateNewExerciseFragment
import fit.vitruve.vitruve.presentation.views.createExercise.selectIcon.SelectExerciseIconFragment
import fit.vitruve.vitruve.presentation.views.createExercise.selectMetrics.SelectExerciseMetricsFragment
import fit.vitruve.vitruve.presentation.views.createExercise.selectMuscles.SelectExerciseMusclesFragment
import fit.vitruve.vitruve.presentation.views.exerciseDetail.ExerciseDetailActivity
import fit.vitruve.vitruve.presentation.views.exercisesFilter.ExercisesOneRmFilterListAdapter
import fit.vitruve.vitruve.presentation.views.exercisesFilter.VitruveFilterListAdapter
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListActivity
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListAdapter
import fit.vitruve.vitruve.presentation.views.exercisesList.NewTrainingExercisesListActivity
import fit.vitruve.vitruve.presentation.views.exercisesTemplates.ExercisesTemplatesActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.equation1RM.Equation1RMFragment
import fit.vitruve.vitruve.presentation.views.mainMenu.exercises.ExercisesFragment
import fit.vitruve.vitruve.presentation.views.trainingSettings.TrainingSettingsActivity
import fit.vitruve.vitruve.presentation.views.trainingSummary.TrainingSummaryActivity
import fit.vitruve.vitruve.presentation.views.weightPicker.WeightPickerActivity
import fit.vitruve.vitruve.testing.AppTest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.math.BigDecimal

/**
 * A registered user starts the app, whose Exercises tab lists the catalogue's four
 * exercises (Bench press, Dead lift, Low bar back squat, Military press), and goes on from there
 * through the screens to the backend stand-in.
 */
class ExercisesTest : AppTest() {

    /**
     * Assigned by startAtTheMainMenu, which every test reaches first, either directly or through
     * openExercisesTab or openTheForm.
     */
    private lateinit var menu: MainMenuBottomNavigationActivity
    /**
     * Assigned only by openExercisesTab. In tests that start through startAtTheMainMenu alone it
     * stays uninitialised, so listed() or any other read of tab there throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tab: ExercisesFragment

    /**
     * prepare runs after the user is registered but before startApp, so backend data it adds (a
     * downloaded template, a custom exercise) is already there when the app first loads. follow
     * then passes over any other activity started on the way to the main menu.
     */
    private fun startAtTheMainMenu(prepare: () -> Unit = {}) {
        registeredUser()
        prepare()
        startApp()
        menu = follow(MainMenuBottomNavigationActivity::class.java)
    }

    /**
     * Setting selectedItemId switches the navigation host to the exercises destination. shown
     * waits for the ExercisesFragment with its view, and waiting for a non-empty adapter makes
     * sure the first load has arrived before any test compares lists.
     */
    private fun openExercisesTab(prepare: () -> Unit = {}) {
        startAtTheMainMenu(prepare)
        menu.requireViewById<BottomNavigationView>(R.id.bottom_navigation_view_main_menu).selectedItemId = R.id.navigation_exercises
        tab = shown(menu)
        waitUntil("the exercises") { tab.notFavoriteExercisesListAdapter.itemCount > 0 }
    }

    /**
     * Reads names from the adapter's items in adapter order, not from laid-out rows, so items
     * scrolled off screen are included. The default reads the not-favourite list, and passing {
     * it.favoriteExercisesListAdapter } reads the favourites instead.
     */
    private fun listed(adapterOf: (ExercisesFragment) -> ExercisesListAdapter = { it.notFavoriteExercisesListAdapter }) =
        adapterOf(tab).let { adapter -> (0 until adapter.itemCount).map { adapter.exerciseItems()[it].localizedName } }

    /** Waits for the next started activity of [activityClass], skipping others (the tutorial ...), and shows it. */
    private fun <T : Activity> follow(activityClass: Class<T>): T = launch(activityClass, started(activityClass)).get()

    /**
     * Each poll pops one intent off the shadow application's queue of started activities. Intents
     * for other classes are therefore consumed and dropped, and the intent kept is the first one
     * whose component class matches.
     */
    private fun started(activityClass: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil("${activityClass.simpleName} to start") {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent?.component?.className == activityClass.name
        }
        return intent!!
    }

    /** The destination of [activity]'s navigation host, once it is a [T] with its view. */
    private inline fun <reified T : Fragment> shown(activity: FragmentActivity): T {
        // Looks at the first fragment of the activity's manager and takes its child manager's
        // primary navigation fragment. Requiring a non-null view lets callers use requireView on
        // the result straight away.
        var fragment: Fragment? = null
        waitUntil("${T::class.java.simpleName} to show") {
            fragment = activity.supportFragmentManager.fragments.firstOrNull()?.childFragmentManager?.primaryNavigationFragment
            fragment is T && fragment!!.view != null
        }
        return fragment as T
    }

    /** The row at [position] of [list], once laid out. */
    private fun row(list: RecyclerView, position: Int): View {
        // findViewHolderForAdapterPosition gives null until the list has bound and laid out that
        // position, so the poll repeats until the row exists.
        var row: View? = null
        waitUntil("row $position") {
            row = list.findViewHolderForAdapterPosition(position)?.itemView
            row != null
        }
        return row!!
    }

    /**
     * Checks the bound view at every adapter position for a name text equal to name. Positions
     * that are not laid out give null, never match and are skipped, so the row must be on screen
     * to be found.
     */
    private fun rowNamed(list: RecyclerView, name: String): View {
        var row: View? = null
        waitUntil("the row of $name") {
            row = (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)?.itemView }
                .firstOrNull { it?.findViewById<TextView>(R.id.name_text_view_exercise_list_item)?.text == name }
            row != null
        }
        return row!!
    }

    /**
     * The cast assumes the latest shown dialog is an androidx AlertDialog. Any other dialog type
     * throws ClassCastException here.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * When the dialog has no message view, the safe call yields null and toString turns it into
     * the text "null" instead of failing.
     */
    private fun dialogMessage() = latestDialog().findViewById<TextView>(android.R.id.message)?.text.toString()

    /**
     * Waits until some recorded request starts with the given "METHOD path" prefix. The backend's
     * state is only asserted after the app's own call has been made.
     */
    private fun answered(request: String) = waitUntil(request) { backend.requests.any { it.startsWith(request) } }

    /**
     * Reads the stored exercises through request, not through the app, so assertions see raw
     * fields such as deleted, isFavourite, rom and thresholdRM. exercise() takes the first match
     * by name and throws NoSuchElementException when there is none.
     */
    private fun exercises(): List<JsonObject> =
        JsonParser.parseString(request("GET", "allExercisesCreatingThemIfNecessary")).asJsonArray.map { it.asJsonObject }

    private fun exercise(name: String) = exercises().first { it.get("name").asString == name }

    private fun strings(exercise: JsonObject, key: String) = exercise.getAsJsonArray(key).map { it.asString }

    @Test
    fun theTabListsTheExercisesAndSearchesThem() {
        // Opening the tab with no prepare step leaves only the four catalogue exercises, so the
        // list length and order below are fixed.
        openExercisesTab()

        assertEquals(listOf("Bench press", "Dead lift", "Low bar back squat", "Military press"), listed())
        // Shows which endpoint the tab's own load used, as distinct from the one the test helpers
        // read through.
        assertTrue("GET exercisesCreatingThemIfNecessary" in backend.requests)
        val search = shadowOf(menu).optionsMenu.findItem(R.id.search_exercise_list_menu).actionView as androidx.appcompat.widget.SearchView
        // "press" matches Bench press and Military press and nothing else, so exactly 2 items
        // remain. Clearing the query brings back all 4.
        search.setQuery("press", false)
        waitUntil("the search") { tab.notFavoriteExercisesListAdapter.itemCount == 2 }
        search.setQuery("", false)
        waitUntil("the search to clear") { tab.notFavoriteExercisesListAdapter.itemCount == 4 }
    }

    @Test
    fun pickingAnExerciseOpensTheWeightPickerOrReturnsIt() {
        // Needs the main menu only, so tab is never set in this test.
        startAtTheMainMenu()

        menu.requireViewById<View>(R.id.start_button_new_training).performClick()
        val list = follow(NewTrainingExercisesListActivity::class.java)
        rowNamed(list.requireViewById(R.id.exercises_recycler_view_exercises_list), "Military press").performClick()
        // The weight picker is not launched. The test only reads the Exercise serialized into its
        // intent, whose uniqueName MP is the Military press row.
        val picked = started(WeightPickerActivity::class.java).getSerializableExtra("EXERCISE") as Exercise
        assertEquals("MP", picked.uniqueName)

        // The 1RM tab's picker opens the same kind of list in a result-returning mode: picking
        // finishes the list and hands the exercise back under currentExercise.
        menu.requireViewById<BottomNavigationView>(R.id.bottom_navigation_view_main_menu).selectedItemId = R.id.navigation_equation_rm
        shown<Equation1RMFragment>(menu).requireView().requireViewById<View>(R.id.select_exercise_exercise_picker_row_equation_one_rm).performClick()
        val picking = follow(ExercisesListActivity::class.java)
        rowNamed(picking.requireViewById(R.id.exercises_recycler_view_exercises_list), "Dead lift").performClick()
        assertTrue(picking.isFinishing)
        assertEquals("DL", (shadowOf(picking).resultIntent.getSerializableExtra("currentExercise") as Exercise).uniqueName)
    }

    @Test
    fun aLongPressDeletesAnExercise() {
        // Downloading the RDL template before the app starts gives the user an exercise of their
        // own, which the long-press menu can delete.
        openExercisesTab { request("POST", "users/${FirebaseAuth.getInstance().currentUser!!.uid}/exercisesFromTemplate", "templateFirebaseId=template-RDL") }
        val list = tab.requireView().requireViewById<RecyclerView>(R.id.not_favorite_exercises_recycler_view_exercises_list)
        // Deleted from a search, while it is the remembered exercise and no other has a record to take its place.
        AppPreferencesFactory.create(menu).setLastExerciseForUser(
            getInjected(SessionData::class).user.id, ExerciseInfo(exercise("Romanian deadlift").get("_id").asString, "RDL", "Romanian deadlift"))
        (shadowOf(menu).optionsMenu.findItem(R.id.search_exercise_list_menu).actionView as androidx.appcompat.widget.SearchView).setQuery("dead", false)
        // "dead" matches both Dead lift and Romanian deadlift, which gives 2 items.
        waitUntil("the search") { tab.notFavoriteExercisesListAdapter.itemCount == 2 }

        rowNamed(list, "Romanian deadlift").performLongClick()
        // The long press opens a list dialog whose first item starts deletion. A confirmation
        // dialog then replaces it, and its positive button is clicked.
        latestDialog().listView.let { it.performItemClick(it, 0, 0) }
        val confirmation = latestDialog().apply { getButton(AlertDialog.BUTTON_POSITIVE).performClick() }

        answered("DELETE exercisesVitruveUser/")
        // The success dialog is recognised as being a different object from the confirmation
        // dialog.
        waitUntil("the success") { ShadowDialog.getLatestDialog() !== confirmation }
        assertEquals(menu.getString(R.string.vitruve_success), latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        waitUntil("the row to go") { "Romanian deadlift" !in listed() }
        // The backend still holds the record, marked as deleted, while the tab no longer lists it.
        assertTrue(exercise("Romanian deadlift").get("deleted").asBoolean)
    }

    @Test
    fun aFailedDeletionIsReportedAndUnlocksTheTab() {
        openExercisesTab { request("POST", "users/${FirebaseAuth.getInstance().currentUser!!.uid}/exercisesFromTemplate", "templateFirebaseId=template-RDL") }
        // The exercise is hard-deleted on the backend after the app has loaded it, so the app's
        // own DELETE fails while the row is still shown.
        request("DELETE", "exercisesVitruveUser/${exercise("Romanian deadlift").get("_id").asString}?hardDelete=true")
        val list = tab.requireView().requireViewById<RecyclerView>(R.id.not_favorite_exercises_recycler_view_exercises_list)

        rowNamed(list, "Romanian deadlift").performLongClick()
        latestDialog().listView.let { it.performItemClick(it, 0, 0) }
        val confirmation = latestDialog().apply { getButton(AlertDialog.BUTTON_POSITIVE).performClick() }

        answered("DELETE exercisesVitruveUser/")
        waitUntil("the error") { ShadowDialog.getLatestDialog() !== confirmation }
        // A hidden progress view after the error shows that the tab is unlocked again.
        assertFalse(tab.requireView().requireViewById<VitruveProgressView>(R.id.loading_progress_bar_exercises_list).isShowing)
        assertEquals(menu.getString(R.string.vitruve_error), latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        // The failed deletion leaves the row in the list.
        assertTrue("Romanian deadlift" in listed())
    }

    @Test
    fun theDetailShowsTheExerciseAndMarksItFavourite() {
        openExercisesTab()

        rowNamed(tab.requireView().requireViewById(R.id.not_favorite_exercises_recycler_view_exercises_list), "Bench press").performClick()
        // The intent is kept, not just followed, because it is replayed to the menu below as the
        // detail's result.
        val detailIntent = started(ExerciseDetailActivity::class.java)
        val detail = launch(ExerciseDetailActivity::class.java, detailIntent).get()
        val muscles = detail.requireViewById<TextView>(R.id.muscle_groups_text_view_exercise_detail)
        waitUntil("the muscles") { muscles.text.isNotEmpty() }
        assertEquals("Bench press", detail.requireViewById<TextView>(R.id.title_text_view_exercise_detail).text.toString())
        // The muscle names arrive after a separate load, which is why the test waits for non-empty
        // text first. They are joined with ", ".
        assertEquals("Shoulders, Pectoral, Triceps", muscles.text.toString())
        assertEquals("Strength, Press", detail.requireViewById<TextView>(R.id.tags_text_view_exercise_detail).text.toString())

        // The favourite icon sends a PUT, and the progress view stays showing until its answer
        // arrives.
        detail.requireViewById<View>(R.id.favorite_image_view_exercise_detail).performClick()
        answered("PUT vitruveExercises/")
        val progress = detail.requireViewById<VitruveProgressView>(R.id.loading_progress_bar_exercise_detail)
        waitUntil("the favourite") { !progress.isShowing }
        assertTrue(exercise("Bench press").get("isFavourite").asBoolean)
        detail.onBackPressed()
        // Going back after a change sets RESULT_OK, which the main menu uses as its cue to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)

        // Delivers that result to the menu as if the detail had returned. The tab then reloads and
        // lists Bench press among the favourites.
        shadowOf(menu).receiveResult(detailIntent, Activity.RESULT_OK, Intent())
        waitUntil("the favourites list") { listed { it.favoriteExercisesListAdapter } == listOf("Bench press") }
    }

    @Test
    fun templatesAreListedAndDownloadedInOneTap() {
        openExercisesTab()

        shadowOf(menu).clickMenuItem(R.id.add_exercise_list_menu)
        val templates = follow(ExercisesTemplatesActivity::class.java)
        val list = templates.requireViewById<RecyclerView>(R.id.exercises_templates_recycler_view_list)
        // The templates list is expected to hold exactly 3 entries, including Lat pulldown and
        // Romanian deadlift.
        waitUntil("the templates") { list.adapter?.itemCount == 3 }

        val latPulldown = rowNamed(list, "Lat pulldown")
        // The download icon posts the template to the user's exercises at once, with no form in
        // between.
        latPulldown.requireViewById<View>(R.id.download_image_view_exercise_list_item).performClick()
        answered("POST users/")
        waitUntil("the download") { exercises().any { it.get("name").asString == "Lat pulldown" } }
        waitUntil("the row marked") {
            // The row is looked up again on each poll rather than reusing latPulldown, so a
            // rebound row is still seen. A visible foreground view marks the template as
            // downloaded.
            rowNamed(list, "Lat pulldown").requireViewById<View>(R.id.foreground_view_exercise_list_item).visibility == View.VISIBLE
        }
    }

    /**
     * choose decides how the form opens: the create button gives a blank form, and a template row
     * gives one prefilled from that template. The returned pair is the form's activity and its
     * first shown fragment.
     */
    private fun openTheForm(choose: (ExercisesTemplatesActivity, RecyclerView) -> Unit): Pair<CreateExerciseActivity, CreateNewExerciseFragment> {
        openExercisesTab()
        shadowOf(menu).clickMenuItem(R.id.add_exercise_list_menu)
        val templates = follow(ExercisesTemplatesActivity::class.java)
        val list = templates.requireViewById<RecyclerView>(R.id.exercises_templates_recycler_view_list)
        waitUntil("the templates") { list.adapter?.itemCount == 3 }
        choose(templates, list)
        val activity = follow(CreateExerciseActivity::class.java)
        return activity to shown(activity)
    }

    @Test
    fun aCustomExerciseIsCreatedWithItsIconMusclesTagsAndMetrics() {
        val (activity, form) = openTheForm { templates, _ ->
            templates.requireViewById<View>(R.id.create_exercise_button_view_exercises_templates).performClick()
        }
        // The tags load after the form shows. Until they do, the Strength chip clicked later would
        // not exist.
        val chips = form.requireView().requireViewById<ChipGroup>(R.id.tags_chip_group_create_exercise)
        waitUntil("the tags") { chips.childCount > 0 }

        // A form without a name is refused.
        shadowOf(activity).clickMenuItem(R.id.edit_exercise_detail_menu)
        // The save menu item with no name shows a missing-data dialog.
        waitUntil("the refusal") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.vitruve_cne_missing_data_dialog), dialogMessage())
        latestDialog().dismiss()
        // The refusal happens before any call, so no customExercises request is recorded.
        assertFalse(backend.requests.any { it.contains("customExercises") })

        form.requireView().requireViewById<TextView>(R.id.name_edi_text_view_create_exercise).text = "Sled push"

        form.requireView().requireViewById<View>(R.id.change_exercise_icon_create_exercise).performClick()
        // The first icon row is the one whose path ends in BSQ.png, as the final assertion on
        // photo checks.
        val icons = shown<SelectExerciseIconFragment>(activity).requireView().requireViewById<RecyclerView>(R.id.select_exercise_icon_recycler_view)
        row(icons, 0).performClick()

        // Navigating to a sub-screen replaces the form fragment, so after each return it is
        // fetched again with shown before its views are used.
        shown<CreateNewExerciseFragment>(activity).requireView().requireViewById<View>(R.id.muscle_group_constraint_create_exercise).performClick()
        val upper = shown<SelectExerciseMusclesFragment>(activity).requireView().requireViewById<RecyclerView>(R.id.recycler_view_upper_muscle_exercise)
        // Checking the first upper-body muscle selects Traps, stored as muscle-traps. The home
        // button then returns to the form.
        row(upper, 0).requireViewById<CheckBox>(R.id.check_box_muscle_exercise).performClick()
        shadowOf(activity).clickMenuItem(android.R.id.home)

        var view = shown<CreateNewExerciseFragment>(activity).requireView()
        waitUntil("the muscles") { view.requireViewById<TextView>(R.id.muscle_groups_text_view_create_exercise).text == "Traps" }
        view.requireViewById<ChipGroup>(R.id.tags_chip_group_create_exercise).let { group ->
            (0 until group.childCount).map { group.getChildAt(it) as Chip }.first { it.text == "Strength" }.performClick()
        }

        // Saving the metrics screen with no changes keeps the defaults. These are Power, Peak
        // velocity and ROM, joined with joinToString's default ", ".
        view.requireViewById<View>(R.id.metrics_image_view_create_exercise).performClick()
        shown<SelectExerciseMetricsFragment>(activity)
        shadowOf(activity).clickMenuItem(R.id.edit_exercise_detail_menu)
        view = shown<CreateNewExerciseFragment>(activity).requireView()
        assertEquals(
            listOf(TrainingMetric.POWER, TrainingMetric.PEAK_VELOCITY, TrainingMetric.ROM).joinToString { activity.getString(it.stringResourceId) },
            view.requireViewById<TextView>(R.id.secondary_metrics_list_text_view_create_exercise).text.toString()
        )

        // The same menu id now saves the form itself, and its request starts with "POST users/".
        shadowOf(activity).clickMenuItem(R.id.edit_exercise_detail_menu)
        answered("POST users/")
        val created = exercise("Sled push")
        assertEquals(listOf("muscle-traps"), strings(created, "muscles"))
        assertEquals(listOf("Strength"), strings(created, "vitruveTags"))
        assertTrue(created.get("photo").asString.endsWith("BSQ.png"))
    }

    @Test
    fun anExerciseIsCreatedFromATemplate() {
        // Tapping a template row opens the form with the template's name already filled in.
        val (activity, form) = openTheForm { _, list -> rowNamed(list, "Romanian deadlift").performClick() }
        assertEquals("Romanian deadlift", form.requireView().requireViewById<TextView>(R.id.name_edi_text_view_create_exercise).text.toString())
        form.requireView().requireViewById<TextView>(R.id.comments_text_view_create_exercise).text = "Slow descent"

        shadowOf(activity).clickMenuItem(R.id.edit_exercise_detail_menu)
        answered("POST users/")
        waitUntil("the exercise") { exercises().any { it.get("name").asString == "Romanian deadlift" } }
        val created = exercise("Romanian deadlift")
        // The template's exerciseId RDL is kept, and the typed comment is saved with it.
        assertEquals("RDL", created.get("exerciseId").asString)
        assertEquals("Slow descent", created.get("comments").asString)
    }

    @Test
    fun exercisesAreEditedWhetherCustomOrNot() {
        // A custom exercise with rom 35 and thresholdRM 0.29 is created before the app starts.
        // This lets the test check that editing its name sends these values back untouched.
        openExercisesTab {
            request("POST", "users/${FirebaseAuth.getInstance().currentUser!!.uid}/customExercises", """{"name":"Sled push","vitruveTags":[],"customTags":[],"muscles":["muscle-quads"],"rom":35,"thresholdRM":0.29}""")
        }
        // One catalogue exercise has its comment edited and one custom exercise its name, so both
        // kinds of edit are exercised.
        for ((name, change) in listOf("Bench press" to R.id.comments_text_view_create_exercise, "Sled push" to R.id.name_edi_text_view_create_exercise)) {
            rowNamed(tab.requireView().requireViewById(R.id.not_favorite_exercises_recycler_view_exercises_list), name).performClick()
            val detail = follow(ExerciseDetailActivity::class.java)
            shadowOf(detail).clickMenuItem(R.id.edit_exercise_detail_menu)
            val activity = follow(CreateExerciseActivity::class.java)
            val form = shown<CreateNewExerciseFragment>(activity).requireView()
            // The form is edited only after its muscles have loaded, so the save sends a complete
            // exercise.
            waitUntil("the muscles") { form.requireViewById<TextView>(R.id.muscle_groups_text_view_create_exercise).text.isNotEmpty() }
            form.requireViewById<TextView>(change).text = "Edited"

            shadowOf(activity).clickMenuItem(R.id.edit_exercise_detail_menu)
            // Saving returns to the main menu. That start is consumed here, so the next loop
            // iteration works from the tab again.
            started(MainMenuBottomNavigationActivity::class.java)
        }
        // Both edits, catalogue and custom, go to the same PUT exercises/ endpoint, so exactly 2
        // such requests are recorded.
        assertEquals(2, backend.requests.count { it.startsWith("PUT exercises/") })
        assertEquals("Edited", exercise("Bench press").get("comments").asString)
        assertTrue(exercises().any { it.get("name").asString == "Edited" })
        // The stored range of motion and 1RM velocity are sent back unchanged.
        assertEquals(35, exercise("Edited").get("rom").asInt)
        assertEquals(0.29, exercise("Edited").get("thresholdRM").asDouble, 1e-6)
    }

    /** Turns the filter picker of [name]'s row to the picker position [index]. */
    private fun pick(filter: AlertDialog, name: String, index: Int) {
        val list = filter.requireViewById<RecyclerView>(R.id.exercise_list_recycler_view_filter)
        var position = -1
        waitUntil("$name to be listed") {
            // An adapter of any other type gives an empty list, so indexOf returns -1 and the poll
            // goes on.
            position = when (val adapter = list.adapter) {
                is VitruveFilterListAdapter -> adapter.exercises.map { it.localizedName }
                is ExercisesOneRmFilterListAdapter -> adapter.exercises.map { it.localizedName }
                else -> emptyList()
            }.indexOf(name)
            position >= 0
        }
        // Scrolling first lets row() find a laid-out view at that position.
        list.scrollToPosition(position)
        // The adapters give the picker an id of their own.
        val picker = (row(list, position) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } }
            .filterIsInstance<NumberPicker>().single()
        // NumberPicker.setValue does not notify its listener, so the listener is called directly
        // with the old and the new value.
        shadowOf(picker).onValueChangeListener.onValueChange(picker, picker.value, index)
        filter.requireViewById<View>(R.id.save_button_filter).performClick()
    }

    @Test
    fun trainingSettingsSetAnExercisesRomFilterAndItsOneRmVelocity() {
        // Only the main menu is needed, so tab stays unset in this test.
        startAtTheMainMenu()
        menu.requireViewById<View>(R.id.start_button_new_training).performClick()
        val list = follow(NewTrainingExercisesListActivity::class.java)
        rowNamed(list.requireViewById(R.id.exercises_recycler_view_exercises_list), "Military press").performClick()
        val weightPicker = follow(WeightPickerActivity::class.java)
        // Typing 40 as the weight and confirming leads to the training summary, from which the
        // settings screen opens.
        weightPicker.requireViewById<TextView>(R.id.weight_display_text_view_weight_picker).text = "40"
        weightPicker.requireViewById<View>(R.id.ok_button_weight_picker).performClick()
        val summary = follow(TrainingSummaryActivity::class.java)
        summary.requireViewById<View>(R.id.settings_button_training_summary).performClick()
        val settings = follow(TrainingSettingsActivity::class.java)

        settings.requireViewById<View>(R.id.range_of_motion_view_holder_relative_layout_training_settings).performClick()
        // Picker position 25 is expected to be stored as rom 35 for Military press.
        pick(latestDialog(), "Military press", 25)
        // get returns null while the field is missing, so the safe calls let the poll keep going
        // instead of throwing.
        waitUntil("the ROM filter") { exercise("Military press").get("rom")?.asInt == 35 }

        settings.requireViewById<View>(R.id.one_repetition_maximum_view_holder_relative_layout_training_settings).performClick()
        // Picker position 31 is expected to be stored as a thresholdRM of 0.4.
        pick(latestDialog(), "Military press", 31)
        // compareTo ignores scale, so a stored 0.40 still matches 0.4, whereas BigDecimal.equals
        // would not.
        waitUntil("the 1RM velocity") { exercise("Military press").get("thresholdRM")?.asBigDecimal?.compareTo(BigDecimal("0.4")) == 0 }

        // Default clears the threshold and leaves the ROM filter.
        settings.requireViewById<View>(R.id.one_repetition_maximum_view_holder_relative_layout_training_settings).performClick()
        // Position 0 is the default entry of the 1RM velocity picker.
        pick(latestDialog(), "Military press", 0)
        waitUntil("the default 1RM velocity") { exercise("Military press").let { !it.has("thresholdRM") && it.get("rom")?.asInt == 35 } }
    }
}
