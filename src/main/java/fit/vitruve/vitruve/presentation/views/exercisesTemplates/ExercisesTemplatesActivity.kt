/*
 * Shows exercise templates that the user can download or turn into a new exercise, and tells the
 * caller whether anything changed. At creation it requests the templates and then observes three
 * view-model results: the template list, a single download and the user's own exercises. Templates
 * become localized list items that are sorted by name and flagged as owned when their unique name
 * is among the names held in the intent data. When a create flow returns successfully, the user's
 * exercises are reloaded, which replaces those names and refetches the templates. RESULT_OK is set
 * after a successful create, or on leaving after a download.
 */
package fit.vitruve.vitruve.presentation.views.exercisesTemplates

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityExercisesTemplatesBinding
import fit.vitruve.vitruve.domain.models.exercise.CreateFrom
import fit.vitruve.vitruve.domain.models.exercise.ExerciseTemplate
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.domain.models.exercise.toNewExercise
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.ExerciseTag
import fit.vitruve.vitruve.presentation.models.RecyclerViewCallback
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.localizedCaseInsensitiveCompare
import fit.vitruve.vitruve.presentation.utils.extensions.reloadingData
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.views.createExercise.CreateExerciseActivityIntent

/**
 * A view for managing the Exercises Templates.
 */
class ExercisesTemplatesActivity : VitruveActivity() {

    // View-Model properties.

    private val exerciseTemplatesViewModel: ExercisesTemplatesViewModel by injectedViewModels()

    // View components.

    private val binding by lazy { ActivityExercisesTemplatesBinding.inflate(layoutInflater) }

    /** Exercises templates list view's adapter. */
    private lateinit var exercisesTemplatesListAdapter: ExercisesTemplatesListAdapter

    /**
     * Opens the create-exercise screen. On success it sets this activity's own result to OK so its
     * caller sees a change. It then reloads the user's exercises, whose observer refetches the
     * templates so the owned flags are recomputed.
     */
    private val exerciseTemplateLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                setResult(RESULT_OK, Intent())
                refreshExercises()
            }
        }

    // Intent's stuff.

    private val intentData by lazy { ExercisesTemplatesActivityIntent.Data(intent) }

    // Override methods.

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 3f
        window.statusBarColor = ResourcesCompat(this).getColor(R.color.white)

        setUpUI()
    }

    /**
     * The adapter is a lateinit set in setUpUI, so this relies on onCreate having completed.
     */
    override fun onBackPressed() {
        // Leaving is refused while the adapter reports a download in progress, and a "please wait"
        // snackbar is shown instead.
        if (exercisesTemplatesListAdapter.isDownloading()) {
            showSnackbar(
                binding.snackBarCoordinatorLayoutExercisesTemplates,
                R.string.vitruve_loading_please_wait
            )
        } else {
            // The download observer sets this flag, so a download alone is enough to report
            // RESULT_OK even when no create flow returned.
            if (exerciseTemplatesViewModel.isHaveNewDownloads) {
                setResult(RESULT_OK, Intent())
            }
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.exercise_template_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Up navigation goes through onBackPressed so it gets the same download guard and
            // result. This branch does not return, so it also falls through to super.
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.exercise_template_info -> {
                showInfoDialog()
                // Returning true consumes the info item so it is not passed on to super.
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // Handling ui.

    private fun setUpUI() {
        // The template request is sent before the observers and the adapter are set up; the
        // observers all read the adapter created in setUpExercisesTemplatesList.
        fetchExerciseTemplates()
        observeExerciseTemplates()
        observeDownloadExercise()
        observeExercisesFetch()
        setUpExercisesTemplatesList()
        setUpCreateNewExerciseButton()
    }

    // Create new exercise handling.

    private fun onCreateNewExerciseClick(newExercise: NewExercise) {
        val intent = CreateExerciseActivityIntent(
            this, CreateExerciseActivityIntent.Data(newExercise)
        )
        // REORDER_TO_FRONT brings an existing create-exercise activity in this task to the front
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        exerciseTemplateLauncher.launch(intent)
    }


    // Exercises handling.

    private fun refreshExercises() {
        // Only the user's exercises are requested here. Their observer hides this progress bar and
        // then fetches the templates.
        binding.loadingProgressBarExercisesTemplates.show()
        exerciseTemplatesViewModel.getUserExercises()
    }

    private fun fetchExerciseTemplates(useCashedData: Boolean = true) {
        binding.loadingProgressBarExercisesTemplates.show()
        // The flag is passed straight to the view model. Every call in this class passes true or
        // uses the default.
        exerciseTemplatesViewModel.getExercisesTemplates(useCashedData)
    }

    private fun observeExerciseTemplates() {
        exerciseTemplatesViewModel.exercisesTemplatesResult.observe(this) { result ->
            if (result == null) return@observe
            when (result) {
                is ResultWithError.Success -> {
                    val exercisesTemplate = result.successValue
                    // The list is replaced even when it is empty, so stale rows are cleared before
                    // the empty state is shown.
                    loadExercisesTemplates(exercisesTemplate)
                    if (exercisesTemplate.isEmpty()) {
                        setUpEmptyState()
                    } else {
                        setUpNotEmptyState()
                    }
                }
                is ResultWithError.Error -> {
                    // On error the current rows are kept; the error text only appears if the
                    // adapter holds nothing.
                    setUpErrorState()
                    showError(result.errorValue)
                }
            }
            // Runs after both branches, so a loading indicator never outlives a template result.
            binding.loadingProgressBarExercisesTemplates.hide()
        }
    }

    private fun observeDownloadExercise() {
        exerciseTemplatesViewModel.exerciseDownloadResult.observe(this) { result ->
            if (result == null) return@observe
            when (result) {
                is ResultWithError.Success -> {
                    val exerciseName = result.successValue
                    // The success value is the downloaded exercise's name, and the adapter marks
                    // the matching row.
                    exercisesTemplatesListAdapter.setAsDownloaded(exerciseName)
                    exerciseTemplatesViewModel.isHaveNewDownloads = true
                }
                is ResultWithError.Error -> {
                    showError(result.errorValue)
                    // After a failed download the templates are fetched again, with cached data
                    // allowed, so the list is rebuilt from the view model's data.
                    fetchExerciseTemplates()
                }
            }
        }
    }

    private fun observeExercisesFetch() {
        exerciseTemplatesViewModel.userExercisesResult.observe(this) { result ->
            if (result == null) return@observe
            when (result) {
                is ResultWithError.Success -> {
                    // The owned names are replaced with the names of the user's exercises. The
                    // template fetch that follows maps the list again against these names, so a
                    // template whose unique name now matches one of them shows as owned.
                    intentData.exercisesUniqueNames = result.successValue.map { it.name }
                    binding.loadingProgressBarExercisesTemplates.hide()
                    fetchExerciseTemplates(true)
                }
                is ResultWithError.Error -> {
                    showError(result.errorValue)
                    setUpErrorState()
                }
            }
            // Marked idle after either outcome of the user-exercise fetch.
            VitruveIdlingResource.setIdle(true)
        }
    }

    // Exercises templates list.

    private fun setUpEmptyState() {
        binding.emptyStateTextViewExercisesTemplatesList.visibility = View.VISIBLE
        binding.emptyStateTextViewExercisesTemplatesList.setText(R.string.vitruve_empty_state)
        binding.emptyStateTextViewExercisesTemplatesList.setTextColor(ResourcesCompat(this).getColorFromAttr(R.attr.secondaryTextColor))
    }

    private fun setUpErrorState() {
        // Previously loaded templates take priority over the error message.
        if (exercisesTemplatesListAdapter.isEmpty()) {
            binding.emptyStateTextViewExercisesTemplatesList.visibility = View.VISIBLE
            binding.emptyStateTextViewExercisesTemplatesList.setText(R.string.vitruve_error)
            binding.emptyStateTextViewExercisesTemplatesList.setTextColor(
                ResourcesCompat(this).getColor(R.color.light_red)
            )
        }
    }

    private fun setUpNotEmptyState() {
        binding.emptyStateTextViewExercisesTemplatesList.visibility = View.GONE
    }

    private fun setUpExercisesTemplatesList() {
        // The adapter comes from injection and must be assigned here before any observer, menu
        // action or back press uses it.
        exercisesTemplatesListAdapter = getInjected()
        exercisesTemplatesListAdapter.setInfo(object : RecyclerViewCallback {
            // Tapping a row starts a download through the view model, keyed by the template's
            // firebaseID.
            override fun onItemClick(position: Int) {
                val exerciseTemplate =
                    exercisesTemplatesListAdapter.exerciseTemplate(position)
                onExerciseTemplateClick(exerciseTemplate)
            }

            override fun onItemLongClick(position: Int) {
                super.onItemLongClick(position)
            }

            // The row's create action converts the template with toNewExercise and opens the
            // create screen, as the floating button does for a blank exercise.
            override fun onItemCreateClick(position: Int) {
                val exerciseTemplate =
                    exercisesTemplatesListAdapter.exerciseTemplate(position)
                onCreateNewExerciseClick(exerciseTemplate.toNewExercise())
            }

        }
        )
        binding.exercisesTemplatesRecyclerViewList.adapter = exercisesTemplatesListAdapter
        val layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false
        )
        binding.exercisesTemplatesRecyclerViewList.layoutManager = layoutManager
    }

    private fun onExerciseTemplateClick(exerciseTemplate: ExerciseTemplate) {
        exerciseTemplatesViewModel.downloadExercise(exerciseTemplate.firebaseID)
    }

    private fun loadExercisesTemplates(exercisesTemplates: List<ExerciseTemplate>) {
        // The whole item list is rebuilt and swapped inside the reloadingData extension, not
        // updated row by row.
        exercisesTemplatesListAdapter.reloadingData {
            exercisesTemplatesListAdapter.replaceExercisesTemplates(
                exercisesTemplatesToExerciseTemplatesListItems(
                    exercisesTemplates
                )
            )
        }
    }

    // "Create exercise" button handling.

    private fun setUpCreateNewExerciseButton() {
        binding.createExerciseButtonViewExercisesTemplates.setOnClickListener {
            // A blank exercise marked as created from NEW, with no template data.
            onCreateNewExerciseClick(NewExercise(createFrom = CreateFrom.NEW))
        }
    }

    // Data from exercise template to exercise templates list item.

    private fun exercisesTemplatesToExerciseTemplatesListItems(
        exercisesTemplates: List<ExerciseTemplate>
    ): List<ExercisesTemplatesListAdapter.ExercisesTemplatesListItem> {
        // Each template becomes one list item. The results are then sorted by localized name using
        // a locale-aware, case-insensitive compare, so "apple" sorts before "Banana".
        return exercisesTemplates.map { exerciseTemplate ->
            val uniqueName = exerciseTemplate.uniqueName
            // The display name is looked up from templateID, not uniqueName. If no ExerciseName
            // matches, or its string lookup gives null, uniqueName is shown instead.
            val exerciseName = ExerciseName
                .createFromExerciseUniqueName(exerciseTemplate.templateID)
            val localizedName =
                exerciseName?.let { ResourcesCompat(this).getString(it.getStringResourceId()) ?: uniqueName }
                    ?: uniqueName

            // Known tags are translated and unknown tags are kept as raw text. Both are joined
            // with a spaced bullet, so ["a", "b"] becomes "a • b".
            val tagsList = exerciseTemplate.tags.map { tagUniqueName ->
                val exerciseTag = ExerciseTag.createFromTagUniqueName(tagUniqueName)
                if (exerciseTag != null) ResourcesCompat(this).getString(exerciseTag.stringResourceId) else tagUniqueName
            }
            val localizedTagsString = tagsList.joinToString(" " + "\u2022" + " ")

            // Ownership is exact, case-sensitive string equality between the template's uniqueName
            // and the names stored by the user-exercise observer.
            val isAlreadyOwned = intentData.exercisesUniqueNames
                .contains(exerciseTemplate.uniqueName)

            ExercisesTemplatesListAdapter.ExercisesTemplatesListItem(
                localizedName, localizedTagsString,
                exerciseTemplate, isAlreadyOwned
            )
        }.sortedWith { item1, item2 ->
            item1.localizedName.localizedCaseInsensitiveCompare(item2.localizedName).compareValue
        }
    }

    /** Shows a dialog with information about the exercise templates. */
    private fun showInfoDialog() {
        // Information only; its single button just dismisses the dialog.
        VitruveAlertDialogBuilder(this)
            .setTitle(R.string.vitruve_exercise_template_dialog_title)
            .setMessage(R.string.vitruve_exercise_template_dialog_message)
            .setPositiveButton(R.string.vitruve_exercise_template_dialog_button) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

}
