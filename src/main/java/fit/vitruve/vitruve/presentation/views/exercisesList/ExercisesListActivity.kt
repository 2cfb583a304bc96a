/*
 * Shows the user's exercises in a searchable list with pull-to-refresh, loading them through
 * ExercisesListViewModel and displaying them with ExercisesListAdapter. Setup wires the adapter,
 * registers LiveData observers and starts a cached fetch. Each result is turned into localized,
 * sorted list items, and a text view switches between empty, error and hidden states. Typing in
 * the search view is debounced with a Timer, and the adapter is filtered on the UI thread. Tapping
 * an exercise either returns it to the caller as a result or opens the weight picker, which can
 * ask this screen to finish.
 */
package fit.vitruve.vitruve.presentation.views.exercisesList

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityExercisesListBinding
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.ExerciseTag
import fit.vitruve.vitruve.presentation.models.RecyclerViewCallback
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.extensions.localizedCaseInsensitiveCompare
import fit.vitruve.vitruve.presentation.utils.extensions.reloadingData
import fit.vitruve.vitruve.presentation.utils.extensions.removingDiacritics
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.views.weightPicker.WeightPickerActivityIntent
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

open class ExercisesListActivity : VitruveActivity() {

    private val binding by lazy { ActivityExercisesListBinding.inflate(layoutInflater) }
    /**
     * Parsed lazily from the launching intent; its flags decide the return-versus-open mode, which
     * fetch method runs and whether untrained exercises are dropped.
     */
    private val intentData by lazy { ExerciseIntentData(intent) }
    private val shouldReturnExercise by lazy { intentData.shouldReturnExercise }

    /**
     * Assigned in setUpExercisesLists during onCreate; the search listeners, observers and state
     * helpers all read it, so none of them may run before setUpUi.
     */
    lateinit var exercisesListAdapter: ExercisesListAdapter
    private val exerciseListViewModel: ExercisesListViewModel by viewModels {
        ViewModelFactory {
            getInjected(ExercisesListViewModel::class)
        }
    }

    /**
     * Stays null until the options menu provides a SearchView; back and up navigation fall back to
     * default behaviour while it is null.
     */
    private var searchView: SearchView? = null
    /**
     * Replaced on every keystroke because a cancelled java.util.Timer throws IllegalStateException
     * if asked to schedule again.
     */
    private var queryTimer = Timer()

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private val weightPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data?.getBooleanExtra("shouldDismissPreviousScreens", false) == true) {
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 3F
        window.statusBarColor = ResourcesCompat(this).getColor(R.color.white)

        setUpUi()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending fetch and any scheduled search so neither runs against a destroyed
        // activity.
        exerciseListViewModel.cancelGetUserExercises()
        queryTimer.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returning false with no menu means no options menu is shown.
        if (menu == null) return false
        menuInflater.inflate(R.menu.exercises_menu, menu)
        val searchExercisesItem = menu.findItem(R.id.search_exercise_list_menu)
        // If the menu item has no SearchView action view, the default result is returned and
        // searchView stays null.
        val searchView = searchExercisesItem?.actionView as? SearchView
            ?: return super.onCreateOptionsMenu(menu)
        this.searchView = searchView
        searchView.let {
            it.queryHint = ResourcesCompat(this).getString(R.string.vitruve_search_exercises)
            // Starts collapsed to the search icon.
            it.isIconified = true

            val searchText = it.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
            searchText.setTextColor(
                ResourcesCompat(this)
                    .getColorFromAttr(R.attr.secondaryTextColor)
            )
            it.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submission to the SearchView's default handling;
                // filtering happens only on text changes.
                override fun onQueryTextSubmit(query: String?): Boolean = false

                override fun onQueryTextChange(newText: String?): Boolean {
                    // While a refresh is running, the change is consumed without scheduling a
                    // filter, and that query is not applied later.
                    if (binding.swipeRefreshExercisesList.isRefreshing) {
                        return true
                    }

                    // Debounce: only filter once typing pauses for 300 ms
                    queryTimer.cancel()
                    queryTimer = Timer()
                    queryTimer.schedule(object : TimerTask() {
                        override fun run() {

                            // The query is normalized before matching, so " Sentadílla " becomes
                            // "sentadilla", and matching is a substring test against each
                            // exercise's searchTerms.
                            val text =
                                (newText ?: String.empty).trim().removingDiacritics().lowercase()

                            // TimerTask runs on the timer's background thread, and adapter changes
                            // must happen on the UI thread.
                            runOnUiThread {
                                exercisesListAdapter.reloadingData {
                                    // Text that trims to nothing, such as only spaces, clears the
                                    // filter instead of matching every item.
                                    if (text.isEmpty()) {
                                        exercisesListAdapter.stopFiltering()
                                    } else {
                                        val filteredExercisesItems = exercisesListAdapter
                                            .exerciseItems()
                                            .filter { exercise ->
                                                exercise.exercise.searchTerms.contains(text)
                                            }
                                        exercisesListAdapter.setFilterExercises(filteredExercisesItems)
                                    }
                                }
                            }
                        }
                    }, 300)
                    return true
                }
            })

            // Closing the search restores the unfiltered list and collapses the view; returning
            // true marks the close as handled.
            it.setOnCloseListener {
                exercisesListAdapter.reloadingData {
                    exercisesListAdapter.stopFiltering()
                }
                it.onActionViewCollapsed()
                true
            }
        }
        return true
    }

    /**
     * An expanded search view is collapsed first, so back has to be pressed again to leave the
     * screen.
     */
    override fun onBackPressed() {
        searchView?.let {
            if (!it.isIconified) {
                it.onActionViewCollapsed()
            } else {
                super.onBackPressed()
            }
        } ?: run {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button follows the same rule as back: it collapses an open search before default
        // handling.
        if (item.itemId == android.R.id.home) {
            return searchView?.let {
                if (!it.isIconified) {
                    it.onActionViewCollapsed()
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            } ?: run {
                super.onOptionsItemSelected(item)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Order matters: the adapter must exist before the observers and the first fetch, which use
     * it.
     */
    private fun setUpUi() = runOnUiThread {
        setUpExercisesLists()

        // Pull-to-refresh always bypasses the cache.
        binding.swipeRefreshExercisesList.setOnRefreshListener {
            fetchExercises(
                cachedExercises = false,
                shouldShowDeletedOrInvalidExercises = intentData.shouldShowDeletedOrInvalidExercises
            )
        }

        observeExercisesFetch()
        observeUserExerciseDeletion()

        loadExercisesFirstTime()
    }

    /**
     * Translates the adapter's clicked position into its Exercise and hands it to onExerciseClick.
     */
    private fun getRecyclerViewCallback(exercisesListAdapter: ExercisesListAdapter) =
        object : RecyclerViewCallback {
            override fun onItemClick(position: Int) {
                onExerciseClick(exercisesListAdapter.exercise(position))
            }

            override fun onItemCreateClick(position: Int) {
                TODO("Not yet implemented")
            }
        }

    private fun setUpExercisesLists() {
        // The adapter comes from the injector and receives this screen's click callback before it
        // is attached to the RecyclerView.
        exercisesListAdapter = getInjected(ExercisesListAdapter::class)
        exercisesListAdapter.setInfo(getRecyclerViewCallback(exercisesListAdapter))
        binding.exercisesRecyclerViewExercisesList.adapter = exercisesListAdapter

        binding.exercisesRecyclerViewExercisesList.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,
            false
        )
    }

    /**
     * In return mode the exercise goes back to the caller; otherwise the selection is logged and
     * the weight picker opens.
     */
    fun onExerciseClick(exercise: Exercise) {
        if (shouldReturnExercise) {
            finishActivityReturningExercise(exercise)
        } else {
            sendSelectExerciseRecordToAnalytics(exercise)
            val intent = WeightPickerActivityIntent(this,
                WeightPickerActivityIntent.Data(
                    exercise,
                    false
                )
            )
            // REORDER_TO_FRONT brings an existing weight picker in the task to the front instead
            // of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            weightPickerLauncher.launch(intent)
        }
    }

    private fun sendSelectExerciseRecordToAnalytics(exercise: Exercise) {
        val bundle = Bundle().apply {
            // Logs only the exercise id, under the key "exercise".
            putString("exercise", exercise.id)
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EXERCISE_SELECTED_EVENT.title,
            bundle
        )
    }

    private fun observeExercisesFetch() {
        // Null emissions are ignored; any real result stops the refresh indicator, whether it
        // succeeded or failed.
        exerciseListViewModel.userExercisesResult.observe(this) { result ->
            result ?: return@observe

            binding.swipeRefreshExercisesList.isRefreshing = false

            when (result) {
                is ResultWithError.Success<List<Exercise>, *> -> {
                    var exercises = result.successValue

                    // Only exercises with a maxSpeedRecord are kept. The empty check runs after
                    // this filter, so a non-empty fetch with no trained exercises still shows the
                    // empty state.
                    if (intentData.onlyExercisesWithTrainings) {
                        exercises = exercises.filter { it.maxSpeedRecord != null }
                    }

                    loadExercises(exercises)

                    if (exercises.isEmpty()) {
                        setUpEmptyState()
                    } else {
                        setUpNotEmptyState()
                    }
                }
                is ResultWithError.Error<*, Int> -> {
                    // On error the adapter keeps its current items, and the error text appears
                    // only when the list is empty.
                    showError(result.errorValue)
                    setUpErrorState()
                }
            }
            // Marks the app idle for UI tests after every delivered result.
            VitruveIdlingResource.setIdle(true)
        }
    }

    private fun loadExercisesFirstTime() {
        // The first load may use cached exercises and shows the spinner until the observer clears
        // it.
        binding.swipeRefreshExercisesList.isRefreshing = true
        fetchExercises(
            cachedExercises = true,
            shouldShowDeletedOrInvalidExercises = intentData.shouldShowDeletedOrInvalidExercises
        )
    }

    /**
     * Used after a deletion so that the list reflects server state rather than the cache.
     */
    private fun refreshExercises() {
        binding.swipeRefreshExercisesList.isRefreshing = true
        fetchExercises(
            cachedExercises = false,
            shouldShowDeletedOrInvalidExercises = intentData.shouldShowDeletedOrInvalidExercises
        )
    }

    private fun loadExercises(exercises: List<Exercise>) {
        exercisesListAdapter.reloadingData {
            exercisesListAdapter.replaceExercises(exercisesToExerciseItems(exercises))
        }
    }

    private fun fetchExercises(
        cachedExercises: Boolean,
        shouldShowDeletedOrInvalidExercises: Boolean
    ) {
        // The flag picks getAllUserExercises, which includes deleted or invalid exercises, over
        // getUserExercises; both results arrive through userExercisesResult.
        if (shouldShowDeletedOrInvalidExercises) {
            exerciseListViewModel.getAllUserExercises(cachedExercises)
        } else {
            exerciseListViewModel.getUserExercises(cachedExercises)
        }
    }

    private fun setUpEmptyState() {
        binding.emptyStateTextViewExercisesList.apply {
            visibility = View.VISIBLE
            setText(R.string.vitruve_empty_state)
            setTextColor(ResourcesCompat(this@ExercisesListActivity).getColorFromAttr(R.attr.secondaryTextColor))
        }
    }

    /**
     * Leaves an already loaded list visible and shows the red error text only when there is
     * nothing to show.
     */
    private fun setUpErrorState() {
        if (exercisesListAdapter.isEmpty) {
            binding.emptyStateTextViewExercisesList.apply {
                visibility = View.VISIBLE
                setText(R.string.vitruve_error)
                setTextColor(ResourcesCompat(this@ExercisesListActivity).getColor(R.color.light_red))
            }
        }
    }

    private fun setUpNotEmptyState() {
        binding.emptyStateTextViewExercisesList.visibility = View.GONE
    }

    /**
     * A uniqueName that differs from the id and maps to an ExerciseName replaces the name with its
     * localized string. Tags are localized where known, kept raw otherwise, and joined so that
     * unknown tags "a" and "b" give "a • b". Items are sorted by localized name, ignoring case.
     */
    private fun exercisesToExerciseItems(exercises: List<Exercise>) =
        exercises.map { exercise ->
            var name = exercise.name
            val uniqueName = exercise.uniqueName

            if (exercise.id != uniqueName) {
                ExerciseName
                    .createFromExerciseUniqueName(uniqueName)
                    ?.let { exerciseName ->
                        ResourcesCompat(this).getString(exerciseName.getStringResourceId())
                    }?.let {
                        name = it
                    }
            }

            // A null or empty name becomes "-", so every row shows some text.
            name = name.orEmpty().ifEmpty { "-" }

            val vitruveTags = (exercise.vitruveTags + exercise.customTags)
                .map { exerciseTagUniqueName ->
                    ExerciseTag.createFromTagUniqueName(exerciseTagUniqueName)
                        ?.let { exerciseTag ->
                            ResourcesCompat(this).getString(exerciseTag.stringResourceId)
                        } ?: exerciseTagUniqueName
                }
                .joinToString(separator = " • ")

            ExercisesListAdapter.ExercisesListItem(name, vitruveTags, exercise)
        }.sortedWith { exercise, other ->
            exercise.localizedName.localizedCaseInsensitiveCompare(other.localizedName).compareValue
        }

    private fun finishActivityReturningExercise(exercise: Exercise) {
        val intent = Intent().apply {
            // The caller reads the exercise from the "currentExercise" extra, sent with RESULT_OK.
            putExtra("currentExercise", exercise as Serializable)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun observeUserExerciseDeletion() {
        // Null emissions are ignored, and the progress bar is hidden for both outcomes. A success
        // shows a message and refetches without cache, so the deleted exercise disappears from the
        // list.
        exerciseListViewModel.deletedUserExerciseResult.observe(this) { result ->
            result ?: return@observe

            binding.loadingProgressBarExercisesList.hide()

            when (result) {
                is ResultWithError.Success<String, *> -> {
                    showSuccess(R.string.vitruve_successfully_deleted)
                    refreshExercises()
                }
                is ResultWithError.Error<*, Int> -> {
                    showError(result.errorValue)
                }
            }
        }
    }

    companion object {
        private const val TAG = "ExerciseList"
    }
}
