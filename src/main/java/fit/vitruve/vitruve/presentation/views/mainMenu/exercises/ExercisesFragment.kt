/*
 * Shows the user's exercises in two lists, favourites and the rest, and lets the user search,
 * open, add and delete them. fetchExercises asks the injected ExercisesListViewModel for
 * exercises, and observeExercisesFetch receives the result. It keeps the result in `exercises`,
 * splits it by isFavourite into sorted items for the two adapters, and picks the empty, filled or
 * error layout. Search text is debounced with a Timer and then filtered on the UI thread inside
 * each adapter. Deleting goes through a confirmation dialog and the view model, then
 * observeUserExerciseDeletion refetches, repairs the saved last exercise and removes the row.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.exercises

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityExercisesListFavBinding
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseInfo
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.ExerciseTag
import fit.vitruve.vitruve.presentation.models.RecyclerViewCallback
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveFragment
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.localizedCaseInsensitiveCompare
import fit.vitruve.vitruve.presentation.utils.extensions.reloadingData
import fit.vitruve.vitruve.presentation.utils.extensions.removingDiacritics
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.views.exerciseDetail.ExerciseDetailActivityIntent
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListAdapter
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListViewModel
import fit.vitruve.vitruve.presentation.views.exercisesTemplates.ExercisesTemplatesActivityIntent
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import java.util.Timer
import java.util.TimerTask

class ExercisesFragment : VitruveFragment() {

    /**
     * Set in onCreateView. The `binding` getter throws if it is read before that, so every UI step
     * has to run after the view exists.
     */
    private var _binding: ActivityExercisesListFavBinding? = null
    private val binding
        get() = _binding!!

    /**
     * Both adapters are assigned in setUpExercisesLists. The search listeners, the close listener
     * and the observers all read them, and any read before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var favoriteExercisesListAdapter: ExercisesListAdapter
    lateinit var notFavoriteExercisesListAdapter: ExercisesListAdapter

    /**
     * These three stay null until onCreateOptionsMenu runs, which is why
     * setMenuAndNavigationEnabled reaches them through safe calls.
     */
    private var addExerciseMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null

    private val exerciseListViewModel by injectedViewModels<ExercisesListViewModel>()

    /**
     * Replaced on every keystroke, because a cancelled Timer cannot schedule new tasks. The
     * current one is cancelled in onDestroy.
     */
    private var queryTimer = Timer()
    /**
     * Holds the last successful fetch. The add menu reads it for names, and
     * isDeletedExerciseLastSelected reads it to pick a replacement exercise.
     */
    private var exercises: List<Exercise> = listOf()

    /**
     * The cast throws ClassCastException if this fragment is hosted by any other activity.
     */
    private val mainMenuActivity
        get() = requireActivity() as MainMenuBottomNavigationActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainMenuActivity.supportActionBar?.subtitle = null
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        this.setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        // Stops a pending debounced search, so it cannot run its filtering after the fragment is
        // gone.
        queryTimer.cancel()
        super.onDestroy()
    }
    /**
     * Registered as a field initializer, so it exists before the fragment starts, as the Activity
     * Result API requires. Both the templates screen and the exercise detail screen are launched
     * through it, so a RESULT_OK from either one triggers a visible refresh.
     */
    private val exerciseTemplateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK)
             refreshExercises()
    }

    companion object {
        private const val TAG = "ExercisesFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = ActivityExercisesListFavBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpUi()
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.exercises_fragment_menu, menu)

        addExerciseMenuItem = menu.findItem(R.id.add_exercise_list_menu)
        searchMenuItem = menu.findItem(R.id.search_exercise_list_menu)
        // If the action view is not a SearchView, the menu items are still stored, but no search
        // listeners are attached.
        val searchView = searchMenuItem?.actionView as? SearchView ?: return super.onCreateOptionsMenu(menu, menuInflater)
        this.searchView = searchView

        searchView.queryHint = ResourcesCompat(requireContext()).getString(R.string.vitruve_search_exercises)
        // The search starts collapsed to its icon.
        searchView.isIconified = true

        // Looks up the SearchView's inner text field by id to recolour its text. The cast throws
        // if that view is not an EditText.
        val searchPlate = searchView.findViewById(R.id.search_src_text) as EditText
        searchPlate.setTextColor(ResourcesCompat(requireContext()).getColorFromAttr(R.attr.secondaryTextColor))

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Keystrokes made while a refresh is running are dropped, not queued. They are
                // still reported as handled.
                if (binding.swipeRefreshExercisesList.isRefreshing)
                    return true
                // Debounce: each keystroke cancels the pending search and schedules a new one 300
                // ms later. Typing "s", "q", "u" within 300 ms of each other therefore filters
                // only once, for "squ".
                queryTimer.cancel()
                queryTimer = Timer()
                queryTimer.schedule(
                    object : TimerTask() {
                        override fun run() {
                            // Runs on the Timer's background thread. The query is trimmed,
                            // stripped of diacritics and lowercased, so "  Élan " becomes "elan".
                            val query = newText?.trim() ?: String.empty
                            val cleanQuery = query.removingDiacritics().lowercase()
                            // `activity?` skips the work if the fragment has been detached by the
                            // time the timer fires. Adapter changes must happen on the UI thread.
                            activity?.runOnUiThread {
                                notFavoriteExercisesListAdapter.reloadingData {
                                    when {
                                        // An empty query clears this list's filter. Any other
                                        // query keeps the items whose normalized localizedName
                                        // contains it as a substring.
                                        cleanQuery.isEmpty() -> notFavoriteExercisesListAdapter.stopFiltering()
                                        else -> {
                                            notFavoriteExercisesListAdapter.setFilterExercises(
                                                notFavoriteExercisesListAdapter.exerciseItems().filter {
                                                    it.localizedName.removingDiacritics().trim().lowercase()
                                                        .contains(cleanQuery)
                                                }
                                            )
                                        }
                                    }
                                }

                                favoriteExercisesListAdapter.reloadingData {
                                    when {
                                        // The favourites list uses a different test: it checks the
                                        // exercise's searchTerms with contains, rather than
                                        // matching on the displayed name.
                                        cleanQuery.isEmpty() -> favoriteExercisesListAdapter.stopFiltering()
                                        else -> {
                                            favoriteExercisesListAdapter.setFilterExercises(
                                                favoriteExercisesListAdapter.exerciseItems()
                                                    .filter { it.exercise.searchTerms.contains(cleanQuery) }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    },
                    300, //Delay in milliseconds
                )
                // Returning true marks the change as handled by this listener.
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to the SearchView's default handling.
                return false
            }
        })

        // Clears both filters and collapses the field. Returning true consumes the close event, so
        // the default close handling does not run.
        searchView.setOnCloseListener {
            notFavoriteExercisesListAdapter.reloadingData { notFavoriteExercisesListAdapter.stopFiltering() }
            favoriteExercisesListAdapter.reloadingData { favoriteExercisesListAdapter.stopFiltering() }
            searchView.onActionViewCollapsed()
            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The home button first collapses an expanded search, and only navigates up once
                // the search is iconified.
                val sv = searchView ?: return super.onOptionsItemSelected(item)
                return if (!sv.isIconified) {
                    sv.onActionViewCollapsed()
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            }
            R.id.add_exercise_list_menu -> {
                // Nothing is launched until at least one exercise has loaded, but the click is
                // still reported as handled. The templates screen receives each loaded exercise's
                // name.
                if (exercises.isNotEmpty()) {
                    val context = requireContext()
                    val intent = ExercisesTemplatesActivityIntent(
                            context,
                            ExercisesTemplatesActivityIntent.Data(exercisesUniqueNames = exercises.map { it.name }))
                    // If that activity already exists in the task, it is brought to the front
                    // instead of being created again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    exerciseTemplateLauncher.launch(intent)
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun setUpUi() {
        // The order matters: the adapters are built before the observers that fill them, and the
        // first fetch and the cached-refresh check come last.
        requireActivity().runOnUiThread {
            setUpExercisesLists()
            binding.swipeRefreshExercisesList.setOnRefreshListener {
                // Pull-to-refresh always skips local data.
                fetchExercises(useLocal = false, shouldShowDeletedOrInvalidExercises = false)
            }

            observeExercisesFetch()
            observeUserExerciseDeletion()
            loadExercisesFirstTime()
            newExerciseRefreshCache()
        }
    }

    /**
     * Each callback is bound to one adapter, so a position is looked up in the list that was
     * tapped.
     */
    private fun getRecyclerViewCallback(exercisesListAdapter: ExercisesListAdapter) : RecyclerViewCallback {
        return object : RecyclerViewCallback {
            override fun onItemClick(position: Int) {
                onExerciseClick(exercisesListAdapter.exercise(position))
            }

            override fun onItemLongClick(position: Int) {
                // No options for generic exercises
                val uniqueName = exercisesListAdapter.exercise(position).uniqueName
                // Exercises whose unique name is in ExerciseName.genericExerciseIds get no
                // long-press menu.
                if (uniqueName in ExerciseName.genericExerciseIds)
                    return

                val context = requireContext()
                val options = arrayOf<CharSequence>(
                    ResourcesCompat(context).getString(R.string.vitruve_delete_action)
                )

                VitruveAlertDialogBuilder(context)
                    .setTitle(R.string.vitruve_options)
                    .setItems(options) { _, i ->
                        when {
                            // Index 0 is the only option offered, which is delete.
                            i == 0 -> {
                                deleteDialog(exercisesListAdapter, position)
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.cancel()
                    }
                    .show()
            }

            override fun onItemCreateClick(position: Int) {
                TODO("Not yet implemented")
            }
        }
    }

    private fun setUpExercisesLists() {
        notFavoriteExercisesListAdapter = getInjected<ExercisesListAdapter>()
        notFavoriteExercisesListAdapter.setInfo(getRecyclerViewCallback(notFavoriteExercisesListAdapter))
        binding.notFavoriteExercisesRecyclerViewExercisesList.apply {
            adapter = notFavoriteExercisesListAdapter
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }

        favoriteExercisesListAdapter = getInjected<ExercisesListAdapter>()
        // Each list gets its own adapter and a callback bound to that adapter.
        favoriteExercisesListAdapter.setInfo(getRecyclerViewCallback(favoriteExercisesListAdapter))
        binding.favoritesExercisesRecyclerViewExercisesList.apply {
            adapter = favoriteExercisesListAdapter
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }
    }

    fun onExerciseClick(exercise: Exercise) {
        val context = requireActivity()
        // The tapped exercise travels to the detail screen inside the intent data.
        val intent = ExerciseDetailActivityIntent(context, ExerciseDetailActivityIntent.Data(exercise))
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        exerciseTemplateLauncher.launch(intent)
    }

    //
    // Exercise fetching
    //
    private fun observeExercisesFetch() {
        // Null emissions are ignored. Both success and error stop the refresh spinner.
        exerciseListViewModel.userExercisesResult.observe(viewLifecycleOwner) { e: ResultWithError<List<Exercise>, Int>? ->
            if (e == null)
                return@observe
            binding.swipeRefreshExercisesList.isRefreshing = false
            if (e is ResultWithError.Success) {
                // Stored before loading the lists, so the add menu and deletion handling see the
                // same data the lists show.
                exercises = e.successValue
                loadExercises(exercises)
                when {
                    exercises.isEmpty() -> setUpEmptyState()
                    else -> setUpNotEmptyState()
                }
            } else if (e is ResultWithError.Error) {
                showError(message = e.errorValue)
                // Shows the error text only when both lists are empty. Otherwise the previously
                // loaded rows stay on screen.
                setUpErrorState()
            }
            // Marks the app idle for UI tests after every non-null result, whether it succeeded or
            // failed.
            VitruveIdlingResource.setIdle(true)
        }
    }

    //
    // MARK: DELETE EXERCISE DIALOG FUNCTIONS
    //
    private fun observeUserExerciseDeletion() {
        // The progress bar is hidden and the menu re-enabled before the null check. This undoes
        // the lock set in deleteDialog on any emission.
        exerciseListViewModel.deletedUserExerciseResult.observe(viewLifecycleOwner) { e ->
            binding.loadingProgressBarExercisesList.hide()
            setMenuAndNavigationEnabled(true)
            if (e == null)
                return@observe

            when (e) {
                is ResultWithError.Success -> {
                    // A background refetch is started. The deleted row is also removed locally, so
                    // it disappears without waiting for that fetch.
                    refreshExercisesInvisibly()
                    // The saved last exercise is checked against `exercises` as it stands at this
                    // moment.
                    isDeletedExerciseLastSelected(e.successValue)
                    removeItemFromListById(e.successValue)
                    showSuccess(message = R.string.vitruve_successfully_deleted)
                }
                is ResultWithError.Error -> {
                    showError(message = e.errorValue)
                }
            }
        }
    }

    private fun setMenuAndNavigationEnabled(enabled: Boolean) {
        // Search is hidden, while add is only disabled. The bottom navigation of the host activity
        // follows the same flag.
        searchMenuItem?.isVisible = enabled
        addExerciseMenuItem?.isEnabled = enabled

        if (enabled) {
            mainMenuActivity.enableBottomNavigationView()
        } else {
            mainMenuActivity.disableBottomNavigationView()
        }
    }

    /**
     * Applies only if this user's saved last exercise is the deleted one. It is then replaced with
     * the first other exercise that has a maxSpeedRecord. For example, deleting saved "a" from
     * [a(record), b(none), c(record)] saves c. If there is no saved exercise or no candidate, the
     * preference is left unchanged.
     */
    private fun isDeletedExerciseLastSelected(id: String) {
        val context = requireContext()
        val userId = sessionData.user.id
        val quickLogRecentExercise = AppPreferencesFactory.create(context).lastExerciseForUserOrCachedDefaultExerciseInfo(userId) ?: return
        if (quickLogRecentExercise.id == id) {
            val lastVitruveExercise = exercises.firstOrNull { it.id != id && it.maxSpeedRecord != null } ?: return
            val defaultExerciseInfo = ExerciseInfo(lastVitruveExercise.id, lastVitruveExercise.uniqueName, lastVitruveExercise.name)
            AppPreferencesFactory.create(context).setLastExerciseForUser(userId, defaultExerciseInfo)
        }
    }

    private fun loadExercisesFirstTime() {
        // The spinner is turned on by hand here, because a programmatic fetch does not fire the
        // refresh listener. The first load allows local data.
        binding.swipeRefreshExercisesList.isRefreshing = true
        fetchExercises(useLocal = true, shouldShowDeletedOrInvalidExercises = false)
    }

    private fun newExerciseRefreshCache() {
        // The activity's refresh flag is consumed once by setting it to false, so showing the
        // fragment again does not refetch. `== true` also covers a null flag. The refresh runs
        // after a 100 ms delay.
        if (mainMenuActivity.intentData.refresh == true) {
            mainMenuActivity.intentData.refresh = false
            Utils.runAfterDelay(100) {
                binding.swipeRefreshExercisesList.isRefreshing = true
                refreshExercises()
            }
        }
    }

    private fun refreshExercises() {
        binding.swipeRefreshExercisesList.isRefreshing = true
        fetchExercises(useLocal = false, shouldShowDeletedOrInvalidExercises = false)
    }

    private fun refreshExercisesInvisibly() {
        // Same fetch without turning the spinner on. The fetch observer still turns it off when
        // the result arrives.
        fetchExercises(useLocal = false, shouldShowDeletedOrInvalidExercises = false)
    }

    private fun loadExercises(exercises: List<Exercise>) {
        favoriteExercisesListAdapter.reloadingData {
            // Each exercise lands in exactly one list, according to isFavourite.
            favoriteExercisesListAdapter.replaceExercises(exercisesToExerciseItems(exercises.filter { it.isFavourite }))
        }
        notFavoriteExercisesListAdapter.reloadingData {
            notFavoriteExercisesListAdapter.replaceExercises(exercisesToExerciseItems(exercises.filter { !it.isFavourite }))
        }
    }

    private fun fetchExercises(useLocal: Boolean, shouldShowDeletedOrInvalidExercises: Boolean) {
        when {
            // Chooses between the view model's getAllUserExercises and getUserExercises. useLocal
            // is passed through to both.
            shouldShowDeletedOrInvalidExercises -> exerciseListViewModel.getAllUserExercises(useLocal)
            else -> exerciseListViewModel.getUserExercises(useLocal)
        }
    }

    private fun setUpEmptyState() {
        // The empty state hides both section headers and shows the empty message in the secondary
        // text colour.
        binding.favoriteTextViewExercisesList.visibility = View.GONE
        binding.notFavoriteTextViewExercisesList.visibility = View.GONE
        binding.emptyStateTextViewExercisesList.visibility = View.VISIBLE
        binding.emptyStateTextViewExercisesList.setText(R.string.vitruve_empty_state)
        binding.emptyStateTextViewExercisesList.setTextColor(ResourcesCompat(requireContext()).getColorFromAttr(R.attr.secondaryTextColor))
    }

    private fun setUpErrorState() {
        // The error text only replaces the lists when both adapters are already empty.
        if (notFavoriteExercisesListAdapter.isEmpty && favoriteExercisesListAdapter.isEmpty) {
            binding.favoriteTextViewExercisesList.visibility = View.GONE
            binding.notFavoriteTextViewExercisesList.visibility = View.GONE
            binding.emptyStateTextViewExercisesList.visibility = View.VISIBLE
            binding.emptyStateTextViewExercisesList.setText(R.string.vitruve_error)
            binding.emptyStateTextViewExercisesList.setTextColor(ResourcesCompat(requireContext()).getColor(R.color.light_red))
        }
    }

    private fun setUpNotEmptyState() {
        // Shows both section headers again and hides the empty or error text.
        binding.favoriteTextViewExercisesList.visibility = View.VISIBLE
        binding.notFavoriteTextViewExercisesList.visibility = View.VISIBLE
        binding.emptyStateTextViewExercisesList.visibility = View.GONE
    }

    private fun exercisesToExerciseItems(exercises: List<Exercise>): List<ExercisesListAdapter.ExercisesListItem> {
        return exercises.map {
            val uniqueName = it.uniqueName

            var exerciseName = it.name
            // When the id differs from the uniqueName, the localized string resource from
            // ExerciseName is used if one exists. Otherwise the stored name is kept.
            if (it.id != uniqueName) {
                val exerciseNameResource = ExerciseName.createFromExerciseUniqueName(uniqueName)?.getStringResourceId()
                exerciseName = exerciseNameResource?.let {
                        v -> ResourcesCompat(requireContext()).getString(v)
                } ?: exerciseName
            }

            // A name that is still empty is shown as "-".
            exerciseName = exerciseName.ifEmpty { "-" }

            // Vitruve tags come before custom tags. Each becomes its localized text if ExerciseTag
            // knows it, or the raw id otherwise, so a known tag followed by "myTag" gives "<tag
            // text> • myTag".
            val exerciseTagNames =
                (it.vitruveTags + it.customTags).map { tagId ->
                    (ExerciseTag.createFromTagUniqueName(tagId)?.stringResourceId
                        ?.let { tagResource -> ResourcesCompat(requireContext()).getString(tagResource) } ?: tagId)
                }.joinToString(" • ")
            // The finished items are sorted by display name using the locale-aware,
            // case-insensitive comparison.
            ExercisesListAdapter.ExercisesListItem(
                localizedName = exerciseName,
                formattedTags = exerciseTagNames,
                exercise = it
            )
        }
            .sortedWith { item1, item2 ->
                item1.localizedName.localizedCaseInsensitiveCompare(item2.localizedName).compareValue
            }
    }

    fun deleteDialog(exercisesListAdapter: ExercisesListAdapter, adapterPosition: Int) {
        // The position is captured when the dialog opens, and the exercise is looked up in the
        // adapter only when OK is pressed.
        VitruveAlertDialogBuilder(requireContext())
            .setTitle(R.string.vitruve_delete_exercise_title)
            .setMessage(R.string.vitruve_delete_exercise_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                setMenuAndNavigationEnabled(false)
                // The menu, bottom navigation and progress bar stay locked until
                // observeUserExerciseDeletion receives a result.
                binding.loadingProgressBarExercisesList.show()
                val exerciseToDelete = exercisesListAdapter.exercise(adapterPosition)
                val id = exerciseToDelete.id
                exerciseListViewModel.deleteUserExercise(id, false)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .show()
    }

    private fun removeItemFromListById(exerciseId: String) {
        // Both lists are searched by exercise id, and the row is removed from whichever one holds
        // it. An index of -1 means the list does not contain it.
        val indexInFavoriteList = favoriteExercisesListAdapter
            .exerciseItems()
            .indexOfFirst { it.exercise.id == exerciseId }
        if (indexInFavoriteList != -1)
            favoriteExercisesListAdapter.removeItem(indexInFavoriteList)

        val indexInNotFavoriteList = notFavoriteExercisesListAdapter
            .exerciseItems()
            .indexOfFirst { it.exercise.id == exerciseId }
        if (indexInNotFavoriteList != -1)
            notFavoriteExercisesListAdapter.removeItem(indexInNotFavoriteList)
    }
}
