/*
 * Shows a user's training history for one chosen exercise as a paged, sectioned list of training
 * days and a bar chart of each day's highest one-repetition maximum. The exercise comes from
 * stored preferences at start, or from the exercises list screen. Its trainings come either from a
 * 48-hour preference cache or page by page from TrainingHistoryViewModel, whose allTrainingsList
 * feeds both the adapter and the chart. Results arrive as LiveData of ResultWithError, and each
 * observer stops at a null value. Tapping a day opens its detail screen, and long-pressing it
 * offers deletion or a spreadsheet export; isAllLoaded and isSelectExerciseButtonEnabled gate
 * paging and exercise picking while requests run.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.trainingHistory

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.TrainingsCache
import fit.vitruve.vitruve.databinding.FragmentMainMenuTrainingHistoryBinding
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.training.Training
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseInfo
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.SectionedRecyclerViewCallback
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.ShareContentUtils
import fit.vitruve.vitruve.presentation.utils.ShareContentUtils.SaveMediaFileResult
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveFragment
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.utils.extensions.showToast
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.utils.units.VitruveLinearLayoutManager
import fit.vitruve.vitruve.presentation.views.exercisesList.ExerciseIntentData
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListActivityIntent
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.trainingHistoryDetail.TrainingHistoryDetailActivityIntent
import java.io.File
import java.math.BigDecimal

/**
 * Must be hosted by MainMenuBottomNavigationActivity, because mainMenuActivity casts
 * requireActivity() to that type and onCreate already uses it; another host makes the cast throw.
 */
class TrainingHistoryFragment : VitruveFragment() {

    /**
     * Usable only between onCreateView and onDestroyView; outside that window the !! throws, which
     * is why the exercise-fetch error path checks view before touching it.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentMainMenuTrainingHistoryBinding? = null
    private val mainMenuActivity: MainMenuBottomNavigationActivity get() = requireActivity() as MainMenuBottomNavigationActivity
    private val trainingHistoryViewModel by injectedViewModels<TrainingHistoryViewModel>()
    /**
     * Assigned in setUpTrainingsRecyclerView, which setUpUi runs before any step that adds items
     * to the adapter or reads positions from it.
     */
    private lateinit var trainingHistoryAdapter: TrainingHistoryAdapter
    /**
     * The full Exercise that the detail screen needs. It stays null until the picker returns one
     * or a tapped day triggers a fetch, even when the view model's selectedExerciseInfo is already
     * restored from preferences.
     */
    private var selectedExercise: Exercise? = null
    /**
     * Set once a page comes back empty, so the scroll listener stops paging; a non-empty page or
     * reloadAllData clears it again.
     */
    private var isAllLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears the shared action bar's subtitle while this screen is in front.
        mainMenuActivity.supportActionBar?.subtitle = null
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMainMenuTrainingHistoryBinding.inflate(inflater, container, false)
        val view = binding.root

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpUi()
    }

    /**
     * Dropping the binding releases the view hierarchy, and cancelTasks asks the view model to
     * stop work whose results would otherwise arrive with no view to draw on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        trainingHistoryViewModel.cancelTasks()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only small screens in landscape lose the action bar and bottom navigation. For example,
        // a 6-inch phone turned sideways hides both, while a 10-inch tablet in landscape keeps
        // them.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && Utils.screenInches(requireContext()) < 7f) {
            mainMenuActivity.supportActionBar?.hide()
            mainMenuActivity.hideBottomNavigationView()
        } else {
            mainMenuActivity.supportActionBar?.show()
            mainMenuActivity.showBottomNavigationView()
        }
    }

    private fun setUpUi() {
        // Pending work is cancelled and the LiveData reset before reloadTrainings, so observers
        // attached below do not act on an earlier result. The recycler view and chart are set up
        // before tryToLoadLastExerciseUserTrainedWith, which clears and fills them.
        trainingHistoryViewModel.cancelTasks()
        trainingHistoryViewModel.resetLiveData()
        trainingHistoryViewModel.reloadTrainings()

        observeSpreadsheetForTrainingDay()
        setUpSelectExerciseClick()
        setUpTrainingsRecyclerView()
        setUpRefreshLayout()
        setUpBarChart()
        tryToLoadLastExerciseUserTrainedWith()

        // LiveData hands its latest value to an observer when it attaches, so registering these
        // last still delivers anything produced by the steps above.
        observeTrainings()
        observeTrainingDeletion()
        observeExerciseFetch()
    }

    private fun setUpSelectExerciseClick() {
        binding.selectExerciseExercisePickerRowTrainingHistory.setOnClickListener {
            // The flag is false while a page or full reload is in flight; during that time a wait
            // message is shown instead of opening the picker.
            if (!isSelectExerciseButtonEnabled) {
                showSnackbar(
                    binding.snackBarCoordinatorLayoutTrainingHistory,
                    R.string.vitruve_loading_please_wait
                )
                return@setOnClickListener
            }
            // The list screen is asked to hand back an Exercise and to hide deleted or invalid
            // ones. The choice comes back in exercisesListLauncher under CURRENT_EXERCISE.
            exercisesListLauncher.launch(
                ExercisesListActivityIntent(
                    requireContext(),
                    ExerciseIntentData(
                        shouldReturnExercise = true,
                        shouldShowDeletedOrInvalidExercises = false
                    )
                ).apply {
                    // Brings an existing instance of the list screen forward instead of stacking a
                    // new one.
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }
            )
        }
    }

    private fun setUpTrainingsRecyclerView() {
        // The adapter comes from dependency injection and is told the user's measurement system
        // and the click callback before being attached.
        trainingHistoryAdapter = getInjected(TrainingHistoryAdapter::class)
        trainingHistoryAdapter.setInfo(
            sessionData.user.preferredSystemOfMeasurement,
            sectionedRecyclerViewCallback = sectionedRecyclerViewCallback()
        )

        // Kept in a local so the scroll listener below can ask it for the last fully visible row.
        val linearLayoutManager = VitruveLinearLayoutManager(requireActivity())

        binding.trainingInfoRecyclerViewTrainingHistory.apply {
            layoutManager = linearLayoutManager
            adapter = trainingHistoryAdapter
        }

        // Loads the next page once the end of the list is reached, or when the list is empty
        binding.trainingInfoRecyclerViewTrainingHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalCount: Int = trainingHistoryAdapter.itemCount
                val isNotRefreshing = !binding.refreshSwipeRefreshTrainingHistory.isRefreshing
                val findLastCompletelyVisibleItemPosition: () -> Int = {
                    linearLayoutManager.findLastCompletelyVisibleItemPosition()
                }
                val someConditionIsTrue =
                    (totalCount > 1 && isNotRefreshing && !isAllLoaded)

                // With 10 rows and row 9 fully visible, 9 <= 9 holds, so a page loads if no
                // refresh is running and isAllLoaded is false. A single row (totalCount 1) never
                // satisfies the first branch, while an empty list triggers a load on any scroll
                // callback.
                if ((totalCount - 1 <= findLastCompletelyVisibleItemPosition() && someConditionIsTrue) || totalCount == 0)
                    loadMoreTrainings()
            }
        })
    }

    private fun setUpRefreshLayout() {
        // Pull-to-refresh goes through reloadAllData, so it also drops the cached trainings of the
        // selected exercise.
        binding.refreshSwipeRefreshTrainingHistory.setOnRefreshListener {
            reloadAllData()
        }
    }

    private fun setUpBarChart() {
        // The chart starts hidden, empty and non-interactive; observeTrainings makes it visible
        // once a result arrives.
        binding.oneRepMaximumBarCharTrainingHistory.apply {
            setTouchEnabled(false)
            visibility = View.INVISIBLE
            data = null
            invalidate()

            // Text shown while the chart has no data, drawn in the body font size through the info
            // paint.
            setNoDataText(ResourcesCompat(requireContext()).getString(R.string.vitruve_no_progress_data))
            setNoDataTextColor(ResourcesCompat(requireContext()).getColorFromAttr(R.attr.primaryTextColor))
            getPaint(Chart.PAINT_INFO).apply {
                textSize =
                    ResourcesCompat(requireContext()).pixelsFromDimension(R.dimen.font_body).toFloat()
            }

            // Only the left Y axis keeps labels and grid lines; the X axis and the right Y axis
            // draw neither labels nor lines.
            val leftYAxis = getAxis(YAxis.AxisDependency.LEFT)
            val bottomXAxis = xAxis
            val rightYAxis = getAxis(YAxis.AxisDependency.RIGHT)

            leftYAxis.setDrawGridLines(true)
            leftYAxis.setDrawAxisLine(false)
            bottomXAxis.setDrawGridLines(false)
            rightYAxis.setDrawGridLines(false)
            leftYAxis.textColor = ResourcesCompat(requireContext()).getColorFromAttr(R.attr.primaryTextColor)

            leftYAxis.setDrawLabels(true)
            leftYAxis.setDrawTopYLabelEntry(true)
            bottomXAxis.setDrawLabels(false)
            bottomXAxis.setDrawLabels(false)
            rightYAxis.setDrawLabels(false)

            bottomXAxis.setDrawAxisLine(false)
            rightYAxis.setDrawAxisLine(false)

            description.text = ResourcesCompat(requireContext()).getString(R.string.training_history_bar_chart_description)
            description.textSize = 9f
            description.textColor = ResourcesCompat(requireContext()).getColorFromAttr(R.attr.primaryTextColor)

            legend.isEnabled = false
            // Scaling is disabled together with touch, so the chart moves only through
            // moveViewToAnimated in updateBarChartItems.
            setScaleEnabled(false)

            legend.textColor = ResourcesCompat(requireContext()).getColor(R.color.white)

            notifyDataSetChanged()
        }
    }

    private fun observeTrainings() {
        trainingHistoryViewModel.nextTrainingsLiveData.observe(viewLifecycleOwner) {
            // The progress bar is hidden for every emission, including a null one.
            binding.loadingProgressBarTrainingHistory.hide()

            when (it) {
                null -> return@observe
                is ResultWithError.Error -> {
                    // On error the spinner stops and the chart is shown again, so it displays
                    // whatever data or no-data text it already had.
                    binding.refreshSwipeRefreshTrainingHistory.isRefreshing = false
                    showError(it.errorValue)
                    binding.oneRepMaximumBarCharTrainingHistory.visibility = View.VISIBLE
                }
                is ResultWithError.Success -> {
                    binding.refreshSwipeRefreshTrainingHistory.isRefreshing = false
                    // An empty page marks the end of the history; a non-empty one reruns
                    // updateItemList over the whole allTrainingsList.
                    if (it.successValue.isEmpty()) {
                        isAllLoaded = true
                    } else {
                        isAllLoaded = false
                        updateItemList()
                    }
                    // Results fetched from the network are written to the per-user, per-exercise
                    // cache with the current time, and the new-training flag is cleared. Together
                    // these let updateViewForCurrentExercise trust the cache for the next 48
                    // hours.
                    if (!trainingHistoryViewModel.isDataCached) {
                        AppPreferencesFactory.create(requireContext()).setCachedTrainings(
                            sessionData.user.id,
                            trainingHistoryViewModel.selectedExerciseInfo.id,
                            TrainingsCache(
                                    trainingHistoryViewModel.allTrainingsList,
                                    System.currentTimeMillis()
                            )
                        )
                        AppPreferencesFactory.create(requireContext()).setDidUserHaveNewTraining(
                            sessionData.user.id,
                            false
                        )
                    }
                    binding.oneRepMaximumBarCharTrainingHistory.visibility = View.VISIBLE
                    // Re-enables the picker that loadMoreTrainings, reloadData or reloadAllData
                    // switched off.
                    isSelectExerciseButtonEnabled = true
                }
            }
            // Marks VitruveIdlingResource idle after every non-null trainings result, error or
            // success.
            VitruveIdlingResource.setIdle(true)
        }
    }

    private fun observeTrainingDeletion() {
        trainingHistoryViewModel.deletedTrainingLiveData.observe(viewLifecycleOwner) {
            binding.loadingProgressBarTrainingHistory.hide()

            when (it) {
                null -> return@observe
                is ResultWithError.Success -> {
                    showSuccess(R.string.vitruve_successfully_deleted)
                    // A successful delete rebuilds everything through reloadAllData, which empties
                    // the list and drops the cache before fetching again.
                    reloadAllData()
                }
                is ResultWithError.Error -> {
                    trainingHistoryViewModel.allTrainingsList.addAll(trainingsOfDeletedDay)
                    showError(it.errorValue)
                }
            }
        }
    }

    private fun observeExerciseFetch() {
        trainingHistoryViewModel.getExerciseLiveData.observe(viewLifecycleOwner) {
            // The picker is re-enabled on any emission, null included, before the result is
            // checked.
            isSelectExerciseButtonEnabled = true

            when (it) {
                null -> return@observe
                is ResultWithError.Success -> {
                    val lastExerciseInfo =
                            AppPreferencesFactory.create(requireContext()).lastExerciseForUserOrCachedDefaultExerciseInfo(sessionData.user.id)

                    // The fetched exercise replaces the selection only when its uniqueName matches
                    // the stored last exercise. A result for any other exercise leaves
                    // selectedExerciseInfo unchanged.
                    if (lastExerciseInfo?.uniqueName == it.successValue.uniqueName) {
                        trainingHistoryViewModel.selectedExerciseInfo = ExerciseInfo(
                            it.successValue.id,
                            it.successValue.uniqueName,
                            it.successValue.name
                        )
                    }
                }
                is ResultWithError.Error -> {
                    // Guards against the binding's !! when no view exists.
                    if (view != null) {
                        showSnackbar(binding.root, it.errorValue)
                    }
                }
            }
        }
    }

    /**
     * Public so callers outside the fragment can check whether the loading bar is showing; needs
     * the view to exist.
     */
    fun isLoading(): Boolean = binding.loadingProgressBarTrainingHistory.isShowing

    private val exercisesListLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // requireNotNull throws if the result carries no Exercise under CURRENT_EXERCISE or
            // carries another type.
            selectedExercise = requireNotNull(result.data?.getSerializableExtra(CURRENT_EXERCISE) as? Exercise)
            trainingHistoryViewModel.selectedExerciseInfo =
                ExerciseInfo(
                    selectedExercise!!.id,
                    selectedExercise!!.uniqueName,
                    selectedExercise!!.name
                )
            // Storing the choice lets tryToLoadLastExerciseUserTrainedWith restore it the next
            // time the view is created.
            AppPreferencesFactory.create(requireContext()).setLastExerciseForUser(
                    sessionData.user.id,
                    trainingHistoryViewModel.selectedExerciseInfo
            )

            updateViewForCurrentExercise()
        }
    }

    private val trainingHistoryDetailsActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The detail screen returns RESULT_OK to ask for a refresh. reloadData clears the list
            // and chart and refetches, but unlike reloadAllData it keeps the cache and does not
            // refetch the exercise.
            reloadData()
        }
    }

    private fun sectionedRecyclerViewCallback(): SectionedRecyclerViewCallback {
        return object : SectionedRecyclerViewCallback {
            override fun onItemClick(adapterPosition: Int, sectionIndex: Int, itemIndex: Int) {
                // With the Exercise known, the detail screen opens at once. Otherwise the fragment
                // waits for getExerciseLiveData, whose current value is delivered as soon as the
                // observer below attaches.
                if (selectedExercise != null) {
                    launchTrainingHistoryDetails(adapterPosition)
                } else {
                    binding.loadingProgressBarTrainingHistory.show()
                    // This observer is added per tap and bound to the view lifecycle, separate
                    // from the one in observeExerciseFetch, which reacts to the same emissions.
                    trainingHistoryViewModel.getExerciseLiveData.observe(viewLifecycleOwner, object : Observer<ResultWithError<Exercise, Int>?> {
                        override fun onChanged(value: ResultWithError<Exercise, Int>?) {
                            binding.loadingProgressBarTrainingHistory.hide()
                            // A result answers this tap only, so the observer is removed and later
                            // fetches do not reach it.
                            if (value != null) trainingHistoryViewModel.getExerciseLiveData.removeObserver(this)

                            when (value) {
                                null -> return
                                is ResultWithError.Success -> {
                                    // The fetched Exercise is kept, so later taps take the direct
                                    // path above.
                                    selectedExercise = value.successValue
                                    trainingHistoryViewModel.selectedExerciseInfo =
                                        ExerciseInfo(
                                            selectedExercise!!.id,
                                            selectedExercise!!.uniqueName,
                                            selectedExercise!!.name
                                        )

                                    launchTrainingHistoryDetails(adapterPosition)
                                    // Resetting the LiveData stops this same result from being
                                    // replayed to observers added by later taps.
                                    trainingHistoryViewModel.resetExerciseLiveData()
                                }
                                is ResultWithError.Error -> {
                                    showError(value.errorValue)
                                }
                            }
                        }
                    })
                }
            }

            /**
             * Section headers react to neither taps nor long presses.
             */
            override fun onSectionClick(adapterPosition: Int, sectionIndex: Int) {
            }

            override fun onItemLongClick(adapterPosition: Int, sectionIndex: Int, itemIndex: Int) {
                // Logs the three indexes the sectioned adapter reports for the long-pressed row.
                Log.d(
                    TAG,
                    "itemClicked, adapterPosition: $adapterPosition, sectionIndex: $sectionIndex, itemIndex: $itemIndex"
                )

                val items = arrayOf<CharSequence>(
                    ResourcesCompat(requireContext()).getString(R.string.vitruve_delete_action),
                    ResourcesCompat(requireContext()).getString(R.string.history_share)
                )
                VitruveAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.vitruve_options)
                    .setItems(items) { _, which ->
                        when (which) {
                            // Index 0 deletes the day; index 1 exports its spreadsheet.
                            0 -> {
                                deleteDialog(adapterPosition)
                            }
                            1 -> {
                                shareTrainingDay(adapterPosition)
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.cancel()
                    }
                    .show()
            }

            override fun onSectionLongClick(adapterPosition: Int, sectionIndex: Int) {}
        }
    }

    private var isSelectExerciseButtonEnabled = true // Disabled while trainings are being loaded

    private fun deleteDialog(adapterPosition: Int) {
        // Asks for confirmation; only OK leads to removeItem, which starts the request whose
        // result reaches observeTrainingDeletion.
        VitruveAlertDialogBuilder(requireActivity())
            .setMessage(R.string.vitruve_are_you_sure_delete_training_session)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                binding.loadingProgressBarTrainingHistory.show()
                removeItem(adapterPosition)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .show()
    }

    private var tempSpreadsheetFile: File? = null
    /**
     * Result of the storage permission request that saveMediaFileCompat can start. The pending
     * file is saved only when every requested permission was granted; an empty result map also
     * counts as all granted, because all() is true on an empty collection.
     */
    private val storagePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grantResults ->
        val allPermissionsGranted = grantResults.values.all { it }

        if (allPermissionsGranted) {
            val file = tempSpreadsheetFile
            if (file != null) {
                // The file kept in tempSpreadsheetFile is saved to the public Documents directory
                // through the pre-Android-10 path, since this permission flow is reached only from
                // that branch of saveMediaFileCompat.
                when (ShareContentUtils.saveMediaFileBelowAndroid10(file, Environment.DIRECTORY_DOCUMENTS)) {
                    SaveMediaFileResult.Success -> {
                        showToast(ResourcesCompat(requireContext()).getString(R.string.vitruve_document_save_success, "sdcard/Documents"))
                    }
                    SaveMediaFileResult.FileNotFound -> {
                        showToast(R.string.vitruve_file_not_found)
                    }
                    else -> {
                        showToast(R.string.vitruve_error)
                    }
                }
            } else {
                showToast(R.string.vitruve_file_not_found)
            }
        } else {
            showToast(R.string.vitruve_permissions_error)
        }
    }

    private fun observeSpreadsheetForTrainingDay() {
        // Receives the spreadsheet bundle requested by shareTrainingDay. The loading bar is hidden
        // for both outcomes, but a null emission leaves it as it was.
        trainingHistoryViewModel.getSpreadsheetLiveData.observe(viewLifecycleOwner) { trainingBundle ->
            when (trainingBundle) {
                null -> return@observe
                is ResultWithError.Error -> {
                    binding.loadingProgressBarTrainingHistory.hide()

                    showError(trainingBundle.errorValue)
                }
                is ResultWithError.Success -> {
                    binding.loadingProgressBarTrainingHistory.hide()

                    // A null result means no spreadsheet could be built, and a result without a
                    // share intent means the file was not found; both show an error and stop
                    // there.
                    when (
                        val result =
                            ShareContentUtils.saveSpreadsheetForTrainingDayIntent(
                                    requireActivity(),
                                    locale,
                            trainingBundle.successValue
                            )
                    ) {
                        null -> {
                            showError(R.string.vitruve_file_not_found_or_empty)
                        }
                        else -> {
                            val shareIntent = result.shareIntent

                            if (shareIntent == null) {
                                showError(R.string.vitruve_file_not_found)
                            } else {
                                // The share sheet is started first, then a copy is saved as
                                // tab-separated values in Documents.
                                startActivity(shareIntent)
                                val createdFile = result.spreadsheetFile
                                when (ShareContentUtils.saveMediaFileCompat(
                                        createdFile,
                                        requireActivity(),
                                        "text/tab-separated-values",
                                        Environment.DIRECTORY_DOCUMENTS,
                                        storagePermissionsLauncher
                                    )) {
                                    is SaveMediaFileResult.FileNotFound -> {
                                        showError(R.string.vitruve_file_not_found)
                                    }
                                    is SaveMediaFileResult.OtherError -> {
                                        showError(R.string.vitruve_error)
                                    }
                                    is SaveMediaFileResult.PermissionsRequested -> {
                                        // The save is waiting on the permission prompt, so the
                                        // file is kept for storagePermissionsLauncher to finish
                                        // it.
                                        tempSpreadsheetFile = createdFile
                                    }
                                    is SaveMediaFileResult.Success -> {
                                        showToast(
                                                ResourcesCompat(requireContext()).getString(
                                                        R.string.vitruve_document_save_success,
                                                        "sdcard/Documents"
                                                )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun launchTrainingHistoryDetails(adapterPosition: Int) {
        try {
            // The detail screen gets the selected Exercise and the training ids of the tapped day,
            // looked up by adapter position.
            val trainingHistoryDetailsActivityIntent = TrainingHistoryDetailActivityIntent(
                requireContext(),
                TrainingHistoryDetailActivityIntent.Data(
                    selectedExercise!!,
                    trainingHistoryAdapter.trainingIdForDayByItemPosition(adapterPosition)
                )
            )

            trainingHistoryDetailsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

            trainingHistoryDetailsActivityLauncher.launch(trainingHistoryDetailsActivityIntent)
        } catch (e: Exception) {
            // Any failure while building or launching the intent, including a null
            // selectedExercise, is sent to Crashlytics and the tap does nothing.
            Firebase.crashlytics.recordException(e)
        }
    }

    private fun updateViewForCurrentExercise() {
        // The chart is hidden and emptied and the list cleared before the new exercise's data
        // loads, so nothing from the previous exercise stays on screen.
        binding.oneRepMaximumBarCharTrainingHistory.visibility = View.INVISIBLE
        clearChartData()
        updateBarChartItems()
        clearAdapterItems()
        binding.selectExerciseExercisePickerRowTrainingHistory.updateExerciseName(
            ExerciseName.localizedNameOrDefault(
                requireContext(),
                trainingHistoryViewModel.selectedExerciseInfo.uniqueName,
                trainingHistoryViewModel.selectedExerciseInfo.name
            ),
        )

        val rerequest = AppPreferencesFactory.create(requireContext()).didUserHaveNewTraining(sessionData.user.id)
        val lastUpdateDate = AppPreferencesFactory.create(requireContext()).getCachedTrainings(
            sessionData.user.id,
            trainingHistoryViewModel.selectedExerciseInfo.id
        )?.lastUpdateDate ?: 0L
        // Without a cache entry lastUpdateDate is 0, so more than 48 hours count as passed and the
        // data is fetched. A cache written 10 hours ago, with no new-training flag, is used as is;
        // one written 50 hours ago is refetched.
        val tooMuchTimePassed = System.currentTimeMillis() > lastUpdateDate + UPDATE_CACHE_TIMER
        // The cache is used only when both checks allow it; a new training or a stale cache forces
        // a full reload.
        if (!rerequest && !tooMuchTimePassed) {
            setUpCacheData()
        } else {
            reloadAllData()
        }
    }

    private fun tryToLoadLastExerciseUserTrainedWith() {
        // Returns without selecting anything when no exercise is stored for this user, leaving the
        // list empty until one is picked.
        val lastExerciseInfo =
            AppPreferencesFactory.create(requireContext()).lastExerciseForUserOrCachedDefaultExerciseInfo(sessionData.user.id) ?: return

        trainingHistoryViewModel.selectedExerciseInfo = lastExerciseInfo
        // The full Exercise is fetched in the background; observeExerciseFetch applies it only if
        // it still matches the stored exercise.
        trainingHistoryViewModel.getExercise(lastExerciseInfo.id, false)
        updateViewForCurrentExercise()
    }

    private fun clearAdapterItems() = trainingHistoryAdapter.removeItemsFromAdaptersList()

    private fun loadMoreTrainings() {
        // Disabled here and re-enabled by a successful trainings result or by any exercise fetch
        // emission.
        isSelectExerciseButtonEnabled = false
        trainingHistoryViewModel.nextTrainings(trainingHistoryViewModel.selectedExerciseInfo.uniqueName, reload = false)
    }

    private fun updateItemList() {
        // Nothing is added when no exercise is stored for the user.
        val lastExerciseInfo =
            AppPreferencesFactory.create(requireContext()).lastExerciseForUserOrCachedDefaultExerciseInfo(sessionData.user.id) ?: return
        for (s in trainingHistoryViewModel.allTrainingsList) {
            // One training whose exercise differs from the stored one is enough to throw away the
            // whole list and reload, so the list never mixes exercises.
            if (s.exerciseUniqueName != lastExerciseInfo.uniqueName) {
                reloadAllData()
                return
            }
        }
        // The adapter gets the whole accumulated list, and the chart is emptied first so
        // updateBarChartItems builds it anew from the same list.
        trainingHistoryAdapter.addItemsToAdaptersList(trainingHistoryViewModel.allTrainingsList)
        clearChartData()
        updateBarChartItems()
    }

    // The trainings of the day being deleted, kept to be put back in the list if the delete fails.
    private var trainingsOfDeletedDay: List<Training> = listOf()

    private fun removeItem(position: Int) {
        binding.loadingProgressBarTrainingHistory.show()

        // The day's trainings are dropped from the view model's list before the delete request. A
        // successful deletion then triggers a full reload, and a failed one puts them back.
        trainingsOfDeletedDay = trainingHistoryViewModel.allTrainingsList.filter { it.id in trainingHistoryAdapter.trainingIdForDayByItemPosition(position) }
        trainingHistoryViewModel.allTrainingsList.removeAll(trainingsOfDeletedDay)
        // The end date marks the day when present, with the start date as fallback;
        // shareTrainingDay picks its date the same way.
        val startDate = trainingHistoryAdapter.trainingEndDateForItemAtPosition(position)
            ?: trainingHistoryAdapter.trainingStartDateForItemAtPosition(position)
        // onlyUnfinished = false deletes every training of that day for the selected exercise.
        trainingHistoryViewModel.deleteTrainingsForDay(
                startDate,
                trainingHistoryViewModel.selectedExerciseInfo.uniqueName,
            onlyUnfinished = false
        )
    }

    private fun shareTrainingDay(position: Int) {
        binding.loadingProgressBarTrainingHistory.show()
        // The spreadsheet is built for the day of the pressed row and the selected exercise, and
        // the result arrives in observeSpreadsheetForTrainingDay.
        trainingHistoryViewModel.getSpreadsheetForTrainingDay(
            trainingHistoryAdapter.trainingEndDateForItemAtPosition(position)
                ?: trainingHistoryAdapter.trainingStartDateForItemAtPosition(position),
            trainingHistoryViewModel.selectedExerciseInfo.uniqueName
        )
    }

    companion object {
        const val TAG = "TrainingHistory"
        /**
         * Intent extra key under which the exercises list returns the chosen Exercise.
         */
        const val CURRENT_EXERCISE = "currentExercise"

        /**
         * 1000 * 60 * 60 * 48 = 172,800,000 milliseconds, which is 48 hours and fits in an Int; it
         * is the cache lifetime checked in updateViewForCurrentExercise.
         */
        const val UPDATE_CACHE_TIMER: Int = 1000 * 60 * 60 * 48
    }

    private fun updateBarChartItems() {
        // Trainings are sorted by start date and grouped into days by
        // TrainingUtils.trainingsWithDayInfo. Only rows carrying headerInfo map to a number; the
        // rest become null and are later dropped. The number is the day's highest one-repetition
        // maximum, converted to the user's unit and formatted without a symbol.
        val groupedNumbers: List<Number?> =
                trainingHistoryViewModel.allTrainingsList
                    .sortedBy { it.startDate }
                    .let { TrainingUtils.trainingsWithDayInfo(it) }
                    .map {
                        it.headerInfo?.let {
                            val localizedOneRepetitionMaximum = trainingHistoryViewModel.convertAndFormat(
                                UnitWithValue.SIWeight(
                                    BigDecimal.valueOf(
                                        it.highestOneRepetitionMaximumOfDay?.toDouble() ?: 0.0
                                    )
                                ),
                                includeSymbol = false
                            )
                            // Decimal commas are turned into dots before parsing, so "102,5"
                            // becomes 102.5. A null formatted value becomes 0, and a day with no
                            // maximum is charted from 0.0.
                            localizedOneRepetitionMaximum?.replace(',', '.')?.let { BigDecimal(it) } ?: 0
                        }
                    }

        // A new BarData with the five bar colours is built only when the chart holds none, which
        // is why clearChartData sets data to null before each rebuild.
        if (groupedNumbers.isNotEmpty() && binding.oneRepMaximumBarCharTrainingHistory.data == null) {
            val barDataSet = BarDataSet(ArrayList(), "One repetition maximum")
            val resources = ResourcesCompat(requireContext())

            barDataSet.colors = listOf(
                resources.getColor(R.color.bar_chart_color_1),
                resources.getColor(R.color.bar_chart_color_2),
                resources.getColor(R.color.bar_chart_color_3),
                resources.getColor(R.color.bar_chart_color_4),
                resources.getColor(R.color.bar_chart_color_5),
            )

            val data = BarData(barDataSet)
            data.setValueTextSize(9f)
            data.setValueTextColor(resources.getColorFromAttr(R.attr.primaryTextColor))
            // Bar labels show the value through the view model's generic formatter with at most
            // one decimal digit, so 102.5 stays 102.5 and 102.45 keeps one fractional digit.
            data.setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float) =
                    trainingHistoryViewModel.formatGenericValue(
                        value.toBigDecimal(),
                        maximumFractionDigits = 1,
                    )
            })

            binding.oneRepMaximumBarCharTrainingHistory.data = data
            binding.oneRepMaximumBarCharTrainingHistory.invalidate()
        }

        val nonNullFilteredNumbers = groupedNumbers.filterNotNull()

        if (nonNullFilteredNumbers.size > 1) {
            (binding.oneRepMaximumBarCharTrainingHistory.data.dataSets[0] as BarDataSet).let { set ->
                set.colors = set.colors.toList()
            }

            binding.oneRepMaximumBarCharTrainingHistory.data.notifyDataChanged()
        }

        // With no day values no BarData was created, so there is nothing to fill and the chart
        // keeps its no-data text.
        binding.oneRepMaximumBarCharTrainingHistory.data ?: return

        // Bars are placed at x = 0, 1, 2 … in date order, one per day with a header.
        nonNullFilteredNumbers.forEachIndexed { index, bigDecimal ->
            binding.oneRepMaximumBarCharTrainingHistory.data.addEntry(BarEntry(index.toFloat(), bigDecimal.toFloat()), 0)
        }

        binding.oneRepMaximumBarCharTrainingHistory.data.notifyDataChanged()

        binding.oneRepMaximumBarCharTrainingHistory.apply {
            notifyDataSetChanged()
            // Scrolls the chart towards the newest bar over 200 milliseconds.
            moveViewToAnimated(
                data.entryCount.toFloat(),
                0f,
                YAxis.AxisDependency.LEFT,
                200,
            )
        }
    }

    private fun clearChartData() {
        // Does nothing when the chart already has no data.
        val data = binding.oneRepMaximumBarCharTrainingHistory.data ?: return
        data.dataSets[0].let { set ->
            for (i in 0 until data.entryCount) {
                // Entries are removed by their x value, which matches the 0-based x positions
                // assigned in updateBarChartItems.
                data.removeEntry(set.getEntryForXValue(i.toFloat(), Float.NaN), 0)
            }
        }
        // Detaching the data lets the next updateBarChartItems build a fresh BarData instead of
        // appending to this one.
        binding.oneRepMaximumBarCharTrainingHistory.data = null
        data.notifyDataChanged()
        binding.oneRepMaximumBarCharTrainingHistory.apply {
            notifyDataSetChanged()
            postInvalidate()
        }
    }

    private fun reloadData() {
        // Starts a fresh fetch of the first page: the picker is disabled, the spinner shown and
        // the list and chart emptied, and observeTrainings undoes this when results arrive.
        isSelectExerciseButtonEnabled = false
        binding.refreshSwipeRefreshTrainingHistory.isRefreshing = true
        binding.oneRepMaximumBarCharTrainingHistory.visibility = View.INVISIBLE
        clearAdapterItems()
        clearChartData()
        trainingHistoryViewModel.nextTrainings(trainingHistoryViewModel.selectedExerciseInfo.uniqueName, reload = true)
    }

    private fun reloadAllData() {
        // Allows paging again after a previous run reached the end.
        isAllLoaded = false
        // The list is emptied, and the cache of the selected exercise dropped, so the reload starts
        // from nothing.
        trainingHistoryViewModel.allTrainingsList = ArrayList()
        // Nothing is fetched until an exercise has been selected. The refresh spinner is stopped
        // so it does not spin forever, and the picker stays enabled.
        if (trainingHistoryViewModel.isSelectedExerciseInfoInitialized()) {
            // Besides reloading the trainings, the exercise itself is fetched again so
            // observeExerciseFetch can refresh selectedExerciseInfo.
            isSelectExerciseButtonEnabled = false
            // Passing null drops the stored trainings of this exercise, so the next result is
            // fetched and written back with a new timestamp.
            AppPreferencesFactory.create(requireContext()).setCachedTrainings(sessionData.user.id, trainingHistoryViewModel.selectedExerciseInfo.id, null)
            reloadData()
            trainingHistoryViewModel.getExercise(trainingHistoryViewModel.selectedExerciseInfo.id, true)
        } else {
            binding.refreshSwipeRefreshTrainingHistory.isRefreshing = false
            binding.oneRepMaximumBarCharTrainingHistory.visibility = View.INVISIBLE
        }
    }

    private fun setUpCacheData() {
        // Any failure while reading or applying the cache, such as an entry that cannot be read
        // back, falls back to a full reload.
        try {
            clearAdapterItems()
            clearChartData()
            AppPreferencesFactory.create(requireContext()).getCachedTrainings(
                sessionData.user.id,
                trainingHistoryViewModel.selectedExerciseInfo.id
            )?.trainings?.let {
                // The cached trainings are handed to the view model; nothing is set when the cache
                // entry or its trainings are missing.
                trainingHistoryViewModel.setTrainings(it)
            }
        } catch (e: Exception) {
            reloadAllData()
        }
    }
}
