/*
 * Shows the details of one exercise passed in through the launching intent, and lets the user
 * toggle its favourite flag, open its video link and go to the edit screen. onCreate styles the
 * action bar and status bar, then setUpUi fills the views from intentData.exercise, starts the
 * muscle request and registers observers on the view model's LiveData results. Each request shows
 * the progress bar first, and the matching observer hides it. A successful favourite update
 * replaces intentData.exercise, so later redraws and clicks read the saved exercise. On back press
 * the caller gets RESULT_OK when the view model's isHaveChanges flag is set.
 */
package fit.vitruve.vitruve.presentation.views.exerciseDetail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityExerciseDetailBinding
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.views.createExercise.CreateExerciseActivityIntent

class ExerciseDetailActivity : VitruveActivity() {

    /**
     * Inflated on first access, which is setContentView in onCreate, so every later view lookup
     * uses this same binding.
     */
    private val binding by lazy { ActivityExerciseDetailBinding.inflate(layoutInflater) }
    /**
     * Parsed from the intent once; its exercise is reassigned after a successful favourite update,
     * and every reader gets the latest value.
     */
    private val intentData by lazy { ExerciseDetailActivityIntent.Data(intent) }
    private val exerciseDetailViewModel by injectedViewModels<ExerciseDetailViewModel>()

    companion object {
        private const val TAG = "ExerciseDetail"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 3F
        supportActionBar?.title = ""
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ResourcesCompat(this).getColor(R.color.gray_9)))

        window.statusBarColor = ResourcesCompat(this).getColor(R.color.gray_9)

        setUpUi()
    }

    override fun onBackPressed() {
        // Without changes no result is set, so the caller gets the default result.
        if (exerciseDetailViewModel.isHaveChanges)
            setResult(RESULT_OK, Intent())

        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.exercise_detail_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow goes through onBackPressed so the same result rule applies, then falls
            // through to the super call.
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.edit_exercise_detail_menu -> {
                sendExerciseDetailEditToAnalytics()
                onEditExerciseClick(intentData.exercise.toNewExercise())
                return true
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setUpUi() {
        // The muscle request starts before its observer is registered; LiveData delivers its
        // latest value to an observer once the activity is started, so no result is missed.
        fetchMuscles()
        setUpTitle()
        setUpFavButton()
        setUpComments()
        setUpTags()
        setUpYouTubeURL()
        setUpEquation()
        setUpRomFilter()
        setUpOneRmFilter()
        setUpFavButtonAction()
        setUpYouTubeURLAction()
        observeFavState()
        observeExerciseMuscles()
    }

    private fun fetchMuscles() {

        // Hidden again by the getMusclesResult observer on any result.
        binding.loadingProgressBarExerciseDetail.show()
        exerciseDetailViewModel.getMuscles()
    }

    private fun setUpTitle() {
        binding.titleTextViewExerciseDetail.text =
            ExerciseName.localizedNameOrDefault(
                context = this,
                exerciseUniqueName = intentData.exercise.uniqueName,
                exerciseDefaultName = intentData.exercise.name
            )

        val iconPath = intentData.exercise.iconPath
        // A null or empty path uses the bundled drawable and skips Glide entirely.
        if (iconPath.isNullOrEmpty()) {
            binding.iconImageViewExerciseDetail.setImageDrawable(
                ResourcesCompat(this).getDrawable(R.drawable.ic_vitruve_v)
            )
        } else {
            // The placeholder stays visible while Glide loads the image or if it fails.
            GlideApp.with(this).load(exerciseDetailViewModel.getExerciseIcon(iconPath))
                .placeholder(R.drawable.ic_vitruve_v)
                .into(binding.iconImageViewExerciseDetail)
        }
    }

    /**
     * Called again after each successful favourite update to redraw the star.
     */
    private fun setUpFavButton() {
        if (intentData.exercise.isFavourite) {
            binding.favoriteImageViewExerciseDetail.setImageDrawable(
                ResourcesCompat(this).getDrawable(R.drawable.ic_baseline_star_24)
            )
            binding.favoriteImageViewExerciseDetail.setColorFilter(
                ResourcesCompat(this).getColor(R.color.yellow),
                android.graphics.PorterDuff.Mode.SRC_IN
            )
        } else {
            binding.favoriteImageViewExerciseDetail.setImageDrawable(
                ResourcesCompat(this).getDrawable(R.drawable.ic_baseline_star_border_24)
            )
            binding.favoriteImageViewExerciseDetail.setColorFilter(
                ResourcesCompat(this).getColor(R.color.gray_4),
                android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
    }

    private fun setUpComments() {
        binding.commentsTextViewExerciseDetail.text = intentData.exercise.comments
            ?: getString(R.string.vitruve_no_comments)
    }

    private fun setUpMuscleGroups(muscles: List<ExerciseMuscle>) {
        // Lists only muscles whose firebaseID is among muscleIds, comma separated; ids [a, c] with
        // muscles a, b, c give "A, C". If none match, the text is empty instead of the no-muscles
        // string.
        binding.muscleGroupsTextViewExerciseDetail.text = if (intentData.exercise.muscleIds.isNotEmpty()) {
            muscles
                .filter { intentData.exercise.muscleIds.contains(it.firebaseID) }
                .joinToString { it.name.localizedName(this) }
        } else
            getString(R.string.vitruve_no_muscle_groups)
    }

    private fun setUpTags() {
        // Vitruve tags come first, then custom tags; duplicates are kept.
        var tags = emptyList<String>()
        tags = tags + intentData.exercise.vitruveTags
        tags = tags + intentData.exercise.customTags
        if (tags.isNotEmpty()) {
            binding.tagsTextViewExerciseDetail.text = tags.joinToString()
        } else {
            binding.tagsTextViewExerciseDetail.text = getString(R.string.vitruve_no_tags)
        }
    }

    private fun setUpYouTubeURL() {
        binding.youtubeUrlTextViewExerciseDetail.text = intentData.exercise.videoUrl
            ?: getString(R.string.vitruve_no_video)
    }

    private fun setUpEquation() {
        // Only the first favourite formula is shown; others are ignored.
        val favEquation = intentData.exercise.formulas.firstOrNull { it.isFavourite }

        if (favEquation == null) {
            binding.equationTextViewExerciseDetail.setText(R.string.vitruve_no_equation)
        } else {
            val equation = StringBuilder()
            // The B and C helpers receive the text built so far, so the three appends must run in
            // this order.
            equation.append(exerciseDetailViewModel.appendAValue(favEquation.a))
            equation.append(exerciseDetailViewModel.appendBValue(favEquation.b, equation.toString()))
            equation.append(exerciseDetailViewModel.appendCValue(favEquation.c, equation.toString()))

            val toPrintEquation = "y = $equation"

            // If all three helpers return empty text, the no-equation string replaces a bare "y =
            // ".
            if (equation.isNotEmpty()) {
                binding.equationTextViewExerciseDetail.text = toPrintEquation
            } else {
                binding.equationTextViewExerciseDetail.setText(R.string.vitruve_no_equation)
            }
        }
    }

    private fun setUpRomFilter() {

        val romValue = intentData.exercise.rangeOfMotionROM
        // Metric shows the stored value as is; imperial divides by 30.48, so 45.72 becomes "1.50
        // ft".
        val rom = when (sessionData.user.preferredSystemOfMeasurement) {
            SystemOfMeasurement.METRIC -> romValue.toString()
            // 30.48 cm per foot
            SystemOfMeasurement.IMPERIAL -> String.format("%.2f", romValue / 30.48)
        }
        val readyRomText = listOf(
            rom,
            when (sessionData.user.preferredSystemOfMeasurement) {
                SystemOfMeasurement.METRIC -> "cm"
                SystemOfMeasurement.IMPERIAL -> "ft"
            }
        ).joinToString(separator = " ")
        binding.romFilterTextViewExerciseDetail.text = readyRomText
    }

    private fun setUpOneRmFilter() {

        val maxVelocityValue = intentData.exercise.formattedMaxVelocity
        if (maxVelocityValue != null) {

            // Two decimals in the default locale, so 0.5 becomes "0.50 m/s".
            val maxVelocity = String.format("%.2f", maxVelocityValue)
            val readyMaxVelocity = listOf(maxVelocity, "m/s")
                .joinToString(separator = " ")
            binding.oneRmFilterTextViewExerciseDetail.text = readyMaxVelocity
        } else {
            binding.oneRmFilterTextViewExerciseDetail.text = getString(R.string.vitruve_default_value)
        }
    }

    private fun setUpFavButtonAction() {

        binding.favoriteImageViewExerciseDetail.setOnClickListener {

            // Hidden by the updateIsFavouriteResult observer on any result.
            binding.loadingProgressBarExerciseDetail.show()

            // Logs the requested new state, not the current one.
            sendExerciseDetailFavActionToAnalytics(!intentData.exercise.isFavourite)

            // The request negates the current exercise; intentData changes only on success, so
            // clicks before a response all request the same value.
            exerciseDetailViewModel.setExerciseIsFavourite(
                exerciseId = intentData.exercise.id,
                isFavourite = !intentData.exercise.isFavourite
            )
        }
    }

    private fun setUpYouTubeURLAction() {

        binding.youtubeUrlTextViewExerciseDetail.setOnClickListener {

            // With no URL the click does nothing, and the text shows the no-video string.
            intentData.exercise.videoUrl?.let {

                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                // Without an app that can handle the URI, startActivity throws; the click only
                // logs a warning.
                try {
                    startActivity(browserIntent)
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "No app can open the video link", e)
                }
            }
        }
    }

    private fun onEditExerciseClick(newExercise: NewExercise) {
        CreateExerciseActivityIntent(
            this,
            CreateExerciseActivityIntent.Data(newExercise)
        ).apply {
            // Reorders an existing edit activity to the front instead of starting a second one.
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(this)
        }
    }

    private fun observeFavState() {

        // The progress bar is hidden for every result, including ones that are neither success nor
        // error.
        exerciseDetailViewModel.updateIsFavouriteResult.observe(this) { exercise ->

            binding.loadingProgressBarExerciseDetail.hide()

            when (exercise) {
                is ResultWithError.Success -> {
                    // Replacing the exercise makes the star and the next toggle use the saved
                    // state.
                    intentData.exercise = exercise.successValue
                    setUpFavButton()
                }
                is ResultWithError.Error -> showError(exercise.errorValue)
                else -> {}
            }
        }
    }

    private fun observeExerciseMuscles() {
        exerciseDetailViewModel.getMusclesResult.observe(this) { muscles ->

            binding.loadingProgressBarExerciseDetail.hide()

            // Results that are neither success nor error are ignored.
            when (muscles) {
                is ResultWithError.Success -> setUpMuscleGroups(muscles.successValue)
                is ResultWithError.Error -> showError(muscles.errorValue)
                else -> {}
            }
        }
    }

    private fun sendExerciseDetailEditToAnalytics() {

        // The edit event is sent with no parameters.
        val data = Bundle()
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.EXERCISE_DETAILS_EDIT.title, data)
    }

    private fun sendExerciseDetailFavActionToAnalytics(isFav: Boolean) {

        // The flag is stored under the "isFav" key.
        val data = Bundle().apply { putBoolean("isFav", isFav) }
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.EXERCISE_DETAIL_FAV_ACTION.title, data)
    }
}
