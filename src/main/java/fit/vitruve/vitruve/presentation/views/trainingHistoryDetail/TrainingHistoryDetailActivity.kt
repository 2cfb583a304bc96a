/*
 * Displays the sets and repetitions of one or more saved trainings, lets the user delete single
 * repetitions or whole sets and save those edits, finish an unfinished training day, and export
 * the day as a spreadsheet. onCreate fills the header, asks the view model for the trainings, then
 * wires buttons, the sectioned adapter and LiveData observers, which fill the adapter when the
 * answer arrives. A save sends one request per training id, or one deletion of all ids, and a
 * counter of pending answers decides when to close with RESULT_OK. An exported spreadsheet is both
 * shared through an intent and saved to Documents; when storage permissions must be requested
 * first, the file waits in tempSpreadsheetFile for the launcher callback.
 */
package fit.vitruve.vitruve.presentation.views.trainingHistoryDetail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.databinding.ActivityTrainingHistoryDetailBinding
import fit.vitruve.vitruve.domain.models.training.TrainingWithSets
import fit.vitruve.vitruve.domain.models.training.UpdateTrainingSets
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.SectionedRecyclerViewCallback
import fit.vitruve.vitruve.presentation.models.SpreadsheetResult
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.ShareContentUtils
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.reloadingData
import fit.vitruve.vitruve.presentation.utils.extensions.setUpTooltips
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.extensions.showToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class TrainingHistoryDetailActivity : VitruveActivity() {

    /**
     * Inflated on first access, which is the setContentView call in onCreate; every view below is
     * reached through this one instance.
     */
    private val binding: ActivityTrainingHistoryDetailBinding by lazy {
        ActivityTrainingHistoryDetailBinding.inflate(layoutInflater)
    }

    /**
     * Parsed once from the launching intent; it supplies the training ids and the exercise whose
     * name, formulas and 1RM threshold feed the title and the adapter.
     */
    private val intentData: TrainingHistoryDetailActivityIntent.Data by lazy {
        TrainingHistoryDetailActivityIntent.Data(intent)
    }

    /**
     * If this list is empty, nothing is loaded and the screen stays empty.
     */
    private val trainingIds: List<String> by lazy {
        intentData.trainingIds
    }

    private val trainingHistoryDetailViewModel: TrainingHistoryDetailViewModel by injectedViewModels {
        ViewModelFactory { getInjected<TrainingHistoryDetailViewModel>() }
    }

    /**
     * Holds the loaded trainings in reversed order; only its first element decides whether the day
     * is still unfinished.
     */
    private var trainings: List<TrainingWithSets> = listOf()
    /**
     * Starts true and turns false only when the first loaded training has no end date; while
     * false, taps on repetitions and sets are ignored, so deletions are offered only for finished
     * days.
     */
    private var isFinished = true
    /**
     * Null until onCreateOptionsMenu runs; the safe calls below skip the visibility change before
     * then.
     */
    private var shareButton: MenuItem? = null
    /**
     * Assigned in setupRepetitionsRecyclerView, which setUpUi calls before any observer is
     * registered, so LiveData callbacks and menu clicks find it initialised.
     */
    lateinit var repetitionsAdapter: TrainingHistoryDetailAdapter

    // Spreadsheet kept until storage permissions are granted
    private var tempSpreadsheetFile: File? = null

    // Answers still awaited for the requests of a save, and whether one of them failed
    private var pendingSaveAnswers = 0
    /**
     * Reset at the start of each save; once set, later successful answers of that same save no
     * longer close the screen.
     */
    private var didSaveFail = false

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires. All permissions must be granted; an empty status map also
     * passes, because all on an empty collection is true.
     */
    private val storagePermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { statuses ->
            if (statuses.values.all { it }) {

                // Copied into a local so the null check smart-casts; the field is a mutable var.
                val file = tempSpreadsheetFile

                if (file != null) {
                    when (ShareContentUtils.saveMediaFileBelowAndroid10(file, Environment.DIRECTORY_DOCUMENTS)) {
                        ShareContentUtils.SaveMediaFileResult.Success -> {
                            showToast(ResourcesCompat(this).getString(
                                R.string.vitruve_document_save_success,
                                "sdcard/Documents"
                            ))
                        }
                        ShareContentUtils.SaveMediaFileResult.FileNotFound -> {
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

    /**
     * getFirstTraining starts the request before setUpUi registers observers; LiveData delivers
     * its latest value to an observer when it attaches, so the answer is not lost.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        updateHeader()
        getFirstTraining()
        setUpUi()
    }

    /**
     * Leaving is blocked while the progress bar is visible, so a load, save or export in flight
     * finishes on this screen; the toolbar home button also routes here.
     */
    override fun onBackPressed() {
        if (binding.loadingProgressBarTrainingHistoryDetail.isShowing) {
            showSnackbar(binding.root, R.string.vitruve_loading_please_wait)
            return
        }
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.training_history_detail_menu, menu)
        // Kept so the trainings observer can show the share action after a successful load and
        // hide it after an error.
        this.shareButton = menu.findItem(R.id.share_training_day_button_training_history_detail_menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> this.onBackPressed()
            R.id.share_training_day_button_training_history_detail_menu -> {
                // The progress bar is hidden again by the spreadsheet observer when the answer
                // arrives.
                this.binding.loadingProgressBarTrainingHistoryDetail.show()

                // The day to export is identified by the timestamp of the first set currently in
                // the adapter, together with the exercise's unique name.
                repetitionsAdapter.trainingSetWithTrainingId().firstOrNull()?.trainingSet?.timestamp?.let {
                    trainingHistoryDetailViewModel.getSpreadsheetForTrainingDay(it, intentData.exercise.uniqueName)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        trainingHistoryDetailViewModel.cancelTasks()
    }

    /**
     * The adapter must be created before the observers, because every observer writes to it.
     */
    private fun setUpUi() {
        setUpSupportActionBarTitle()
        setUpSaveChangesButtonClick()
        setUpSaveDayButtonClick()
        setupRepetitionsRecyclerView()
        observeSpreadsheetForTrainingDay()
        observeTrainingWithSets()
        observeFinishTraining()
    }

    private fun getFirstTraining() {
        if (trainingIds.isNotEmpty()) {
            getRepetitionsInfo()
        }
    }


    private fun setUpSupportActionBarTitle() {
        // Uses the localized exercise name, falling back to the name from the intent; the
        // trainings observer may replace this title for VBT cam trainings.
        this.supportActionBar?.title = ExerciseName.localizedNameOrDefault(this, intentData.exercise.uniqueName, intentData.exercise.name)
    }

    private fun setUpSaveChangesButtonClick() {
        this.binding.saveChangesButtonTrainingHistoryDetail
            .setOnClickListener {

                // A save is refused when only eccentric repetitions remain, because the recomputed
                // bests rely on concentric repetitions.
                if (repetitionsAdapter.onlyHasEccentricRepetitions()) {
                    showError(R.string.vitruve_no_concentric_repetitions)
                    return@setOnClickListener
                }

                // Each entry pairs a remaining set with the training it belongs to, so edits from
                // several trainings can be split again per training below.
                val trainingSets = repetitionsAdapter.trainingSetWithTrainingId()

                binding.loadingProgressBarTrainingHistoryDetail.show()
                // One answer comes for the deletion of every training at once, else one per training.
                pendingSaveAnswers = if (trainingSets.isEmpty()) 1 else trainingIds.size
                // Cleared so a failure from an earlier save does not block closing after this one.
                didSaveFail = false

                // When every set was removed, all trainings are deleted in a single request.
                if (trainingSets.isEmpty()) {
                    trainingHistoryDetailViewModel.deleteTraining(
                        token = sessionData.token,
                        trainingId = trainingIds
                    )
                    return@setOnClickListener
                }

                // Example: ids [a, b] with sets left only for a sends an update for a and a
                // deletion for b, matching the two pending answers counted above.
                trainingIds.forEach { trainingId ->
                    val newTrainingSets = trainingSets.filter { trainingId == it.trainingId }.map { it.trainingSet }

                    // A training that lost all its sets is deleted on its own instead of being
                    // updated.
                    if (newTrainingSets.isEmpty()) {
                        trainingHistoryDetailViewModel.deleteTraining(
                            token = sessionData.token,
                            trainingId = listOf(trainingId)
                        )
                        return@forEach
                    }

                    // The summary bests are recomputed from the remaining sets with the adapter's
                    // velocity metric, so deleted repetitions no longer count toward them.
                    val trainingDetails = TrainingUtils.trainingDetailsForSavedConcentricRepetitions(
                        sets = newTrainingSets,
                        mainVelocityMetric = repetitionsAdapter.mainVelocityMetric
                    )

                    trainingHistoryDetailViewModel.updateTrainingSets(
                        token = sessionData.token,
                        trainingId = trainingId,
                        updatedTrainingSets = UpdateTrainingSets(
                            fastestPeakVelocity = trainingDetails.fastestPeakVelocity,
                            fastestMeanPropulsiveVelocity = trainingDetails.fastestMeanPropulsiveVelocityMPV,
                            highestMeanPower = trainingDetails.highestMeanPower,
                            highestPeakPower = trainingDetails.highestPeakPower,
                            highestPeakForce = trainingDetails.highestPeakForce,
                            highestOneRepetitionMaximum = trainingDetails.highestOneRepetitionMaximum,
                            highestLiftWeight = trainingDetails.highestLiftWeight,
                            updatedTrainingSets = newTrainingSets
                        )
                    )
                }
            }
    }

    private fun setupRepetitionsRecyclerView() {
        repetitionsAdapter = getInjected()
        // The favourite formula is preferred; otherwise the first one, or null when the exercise
        // has none.
        repetitionsAdapter.setInfo(
            exerciseFormula = intentData.exercise.formulas.firstOrNull { it.isFavourite } ?: intentData.exercise.formulas.firstOrNull(),
            thresholdOneRepetitionMaximum1RM = intentData.exercise.oneRepMaxVelocityThreshold,
            preferredSystemOfMeasurement = sessionData.user.preferredSystemOfMeasurement,
            mainVelocityMetric = sessionData.user.mainVelocityMetric,
            callback = object: SectionedRecyclerViewCallback {
                // Edits are allowed only on finished days; the dialog has a single delete entry,
                // so only index 0 is handled.
                override fun onItemClick(adapterPosition: Int, sectionIndex: Int, itemIndex: Int) {
                    if (!isFinished) return

                    VitruveAlertDialogBuilder(this@TrainingHistoryDetailActivity)
                        .setTitle(R.string.vitruve_options)
                        .setItems(arrayOf(ResourcesCompat(this@TrainingHistoryDetailActivity).getString(R.string.vitruve_delete_action))) { _, which ->
                            when (which) {
                                0 -> {
                                    // The removal only changes the adapter; the server is updated
                                    // when Save changes is pressed, which is why that button is
                                    // revealed here.
                                    repetitionsAdapter.reloadingData({ repetitionsAdapter.removeRepetition(setIndex = sectionIndex, repetitionIndex = itemIndex) })
                                    updateSetsCount(repetitionsAdapter.numberOfSets())
                                    binding.saveChangesButtonTrainingHistoryDetail.visibility = View.VISIBLE
                                }
                            }
                        }.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                            dialog.cancel()
                        }.show()
                }

                // Same dialog as for a repetition, but index 0 removes the whole set at
                // sectionIndex.
                override fun onSectionClick(adapterPosition: Int, sectionIndex: Int) {
                    if (!isFinished) return

                    VitruveAlertDialogBuilder(this@TrainingHistoryDetailActivity)
                        .setTitle(R.string.vitruve_options)
                        .setItems(arrayOf(ResourcesCompat(this@TrainingHistoryDetailActivity).getString(R.string.vitruve_delete_action))) { _, which ->
                            when (which) {
                                0 -> {
                                    repetitionsAdapter.reloadingData({ repetitionsAdapter.removeSet(setIndex = sectionIndex) })
                                    updateSetsCount(repetitionsAdapter.numberOfSets())
                                    binding.saveChangesButtonTrainingHistoryDetail.visibility = View.VISIBLE
                                }
                            }
                        }.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                            dialog.cancel()
                        }.show()
                }

            }
        )
        this.binding.repetitionsRecyclerViewTrainingHistoryDetail.apply {
            layoutManager = LinearLayoutManager(this@TrainingHistoryDetailActivity)
            adapter = repetitionsAdapter
        }
    }

    private fun observeSpreadsheetForTrainingDay() {
        this.trainingHistoryDetailViewModel.getSpreadsheetLiveData.observe(this) {
            if (it == null) return@observe
            // Observe callbacks already run on the main thread, so runOnUiThread executes this at
            // once.
            runOnUiThread {
                binding.loadingProgressBarTrainingHistoryDetail.hide()
            }
            if (it is ResultWithError.Error) {
                showError(it.errorValue)
                return@observe
            }
            if (it is ResultWithError.Success) {
                // The success value is cast without a check; any other type throws here.
                val successValue = it.successValue as SpreadsheetResult

                // Writes the spreadsheet to a file and builds a share intent; null means no usable
                // file was produced.
                val result = ShareContentUtils.saveSpreadsheetForTrainingDayIntent(
                    context = this,
                    locale = locale,
                    spreadsheetResult = successValue)
                if (result != null) {
                    if (result.shareIntent != null) {
                        // The share sheet opens first, and the same file is then also saved to the
                        // Documents directory.
                        startActivity(result.shareIntent)

                        val spreadsheetFile = result.spreadsheetFile
                        when (ShareContentUtils.saveMediaFileCompat(
                            source = spreadsheetFile,
                            context = this,
                            mimeType = "text/comma-separated-values",
                            directoryName = Environment.DIRECTORY_DOCUMENTS,
                            storagePermissionsLauncher = storagePermissionsLauncher
                        )) {
                            ShareContentUtils.SaveMediaFileResult.Success -> {
                                showToast(ResourcesCompat(this).getString(
                                    R.string.vitruve_document_save_success,
                                    "sdcard/Documents"
                                ))
                            }
                            ShareContentUtils.SaveMediaFileResult.FileNotFound -> {
                                showError(R.string.vitruve_file_not_found)
                            }
                            // Permissions were requested instead of saving; the file is kept so
                            // the launcher callback can complete the save when the user answers.
                            ShareContentUtils.SaveMediaFileResult.PermissionsRequested -> {
                                tempSpreadsheetFile = spreadsheetFile
                            }
                            ShareContentUtils.SaveMediaFileResult.OtherError -> showError(R.string.vitruve_error)
                        }
                    } else {
                        showError(R.string.vitruve_file_not_found)
                    }
                } else {
                    showError(R.string.vitruve_file_not_found_or_empty)
                }


            }
        }
    }

    /**
     * The answer arrives after getRepetitionsInfo; the second observer below counts the answers of
     * a save.
     */
    private fun observeTrainingWithSets() {
        this.trainingHistoryDetailViewModel.trainingWithSetsLiveData.observe(this) {
            if (it == null) return@observe

            if (it is ResultWithError.Success) {
                // Reversed, so the last training of the answer is handled first.
                trainings = it.successValue.reversed()


                // Each training overwrites the adapter's metric and VBT cam flag, the header
                // tooltips and the date, so the last one handled decides them for the whole
                // screen.
                trainings.forEach { vbtTrainingSet ->
                    if (vbtTrainingSet.createdWithVBTCam) {
                        supportActionBar?.title = ExerciseName.localizedNameOrDefault(this, intentData.exercise.uniqueName, intentData.exercise.name).let { name ->
                            ResourcesCompat(this).getString(R.string.vitruve_vbt_cam_title, name)
                        }
                    }

                    val mainVelocityMetric = vbtTrainingSet.mainVelocityMetric
                    repetitionsAdapter.mainVelocityMetric = mainVelocityMetric
                    repetitionsAdapter.isVbtCamTraining = vbtTrainingSet.createdWithVBTCam
                    binding.trainingHeaderLayoutHistoryDetail.setUpTooltips(mainVelocityMetric = mainVelocityMetric)

                    binding.loadingProgressBarTrainingHistoryDetail.hide()

                    vbtTrainingSet.trainingSets.forEach { set ->
                        if (AppPreferencesFactory.create(this).showEccentricRepetitionsForUser(sessionData.user.id)) {
                            repetitionsAdapter.addTrainingSet(
                                trainingId = vbtTrainingSet.id,
                                set = set
                            )
                        } else {
                            // Replaces the set's repetition list in place with only its concentric
                            // repetitions.
                            set.repetitions = set.repetitions.filter { repetition ->
                                repetition.phase == RepetitionPhase.CONCENTRIC
                            }
                            repetitionsAdapter.addTrainingSet(
                                trainingId = vbtTrainingSet.id,
                                set = set
                            )
                        }
                    }

                    // Unfinished trainings have no end date, so the start date is shown instead.
                    binding.dateTextViewTrainingHistoryDetail.text = (vbtTrainingSet.endDate ?: vbtTrainingSet.startDate).let { date ->
                        SimpleDateFormat("EEE, d MMM yyyy", getInjected<Locale>()).format(date)
                    }

                }

                updateSetsCount(count = repetitionsAdapter.numberOfSets())

                // An unfinished first training turns off editing and shows the Save day button,
                // which finishes every loaded training.
                if (trainings.first().endDate == null) {
                    isFinished = false
                    this.binding.saveDayButtonTrainingHistoryDetail.visibility = View.VISIBLE
                }
                this.shareButton?.isVisible = true
            } else if (it is ResultWithError.Error) {
                binding.loadingProgressBarTrainingHistoryDetail.hide()
                shareButton?.isVisible = false
                showError(it.errorValue)
            }
            // Marks VitruveIdlingResource idle once a load answer, success or error, has been
            // handled.
            VitruveIdlingResource.setIdle(true)
        }

        this.trainingHistoryDetailViewModel.updateTrainingWithSetsLiveData.observe(this) {
            if (it == null) return@observe
            // Each training saved answers on its own, so the screen waits for every answer.
            pendingSaveAnswers -= 1
            if (pendingSaveAnswers == 0) binding.loadingProgressBarTrainingHistoryDetail.hide()

            if (it is ResultWithError.Success) {
                // Any earlier error in the same save keeps the screen open so the user can see it.
                if (pendingSaveAnswers > 0 || didSaveFail) return@observe
                // RESULT_OK goes back to the caller only after the server confirmed every update or
                // deletion.
                setResult(Activity.RESULT_OK, Intent())
                finish()
            } else if (it is ResultWithError.Error) {
                // Remembered so later successes of the same save do not close the screen.
                didSaveFail = true
                showError(it.errorValue)
            }
            VitruveIdlingResource.setIdle(true)
        }
    }

    private fun updateSetsCount(count: Int) {
        // Called after loading and after each deletion so the shown count follows the adapter.
        this.binding.setsCountTextViewTrainingHistoryDetail.text =
            ResourcesCompat(this).getString(R.string.vitruve_sets_count, count)
    }

    private fun updateHeader() {
        // Set from the user's preferred metric before any data loads; the trainings observer later
        // replaces the tooltips with each training's own metric.
        this.binding.trainingHeaderLayoutHistoryDetail.setUpTooltips(sessionData.user.mainVelocityMetric)

        this.binding.trainingHeaderLayoutHistoryDetail.velocityTextViewHistoryDetail.text = getString(
            when (sessionData.user.mainVelocityMetric) {
                MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> R.string.vitruve_mean_propulsive_velocity
                MainVelocityMetric.AVERAGE_VELOCITY -> R.string.vitruve_mean_velocity_short
            }
        )
    }

    private fun getRepetitionsInfo() {
        // The progress bar is hidden again when trainingWithSetsLiveData answers.
        this.binding.loadingProgressBarTrainingHistoryDetail.show()
        this.trainingHistoryDetailViewModel.getRepetitionsInfo(trainingIds = trainingIds)
    }

    private fun setUpSaveDayButtonClick() {
        this.binding.saveDayButtonTrainingHistoryDetail.setOnClickListener {
            binding.loadingProgressBarTrainingHistoryDetail.show()
            // Finishes every loaded training at once; the answer comes through
            // finishTrainingLiveData.
            this.trainingHistoryDetailViewModel.finishTrainings(sessionData.token, trainingIds)
        }
    }

    private fun observeFinishTraining() {
        this.trainingHistoryDetailViewModel.finishTrainingLiveData.observe(this) {
            // Hidden before the null check, so even a null value stops the loading indicator.
            binding.loadingProgressBarTrainingHistoryDetail.hide()

            if (it == null) return@observe
            if (it is ResultWithError.Success) {
                // RESULT_OK tells the caller the day was finished so it can refresh.
                setResult(Activity.RESULT_OK, Intent())
                finish()
            } else if (it is ResultWithError.Error) {
                showError(it.errorValue)
            }
            VitruveIdlingResource.setIdle(true)
        }
    }
}
