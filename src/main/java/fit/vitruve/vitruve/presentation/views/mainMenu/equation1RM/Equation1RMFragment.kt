/*
 * Shows the selected exercise's favourite load–velocity equation and lets the user pick another
 * exercise, switch the favourite equation or add a new one. On view creation it restores the
 * user's last exercise from preferences and asks the view model for the full exercise. The view
 * model's LiveData result, or an Exercise returned by one of three launched activities, becomes
 * `selectedExercise`. `updateUiAccordingToSelectedExercise` then redraws the R² value, its rating,
 * the equation text, the equation type, the five test rows and the chart. The swipe-refresh
 * spinner doubles as the loading flag that blocks the add-equation menu action.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.equation1RM

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.FragmentMainMenuEquationRmBinding
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.presentation.components.EquationTestPercentageItemView
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseInfo
import fit.vitruve.vitruve.presentation.models.ExerciseLineChartMode
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveFragment
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.isZeroOrNull
import fit.vitruve.vitruve.presentation.utils.extensions.setUpVitruveEquationStyle
import fit.vitruve.vitruve.presentation.utils.extensions.setUpVitruveEquationStyleData
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.changeFavouriteEquation.ChangeFavouriteEquationActivityIntent
import fit.vitruve.vitruve.presentation.views.exercisesList.ExerciseIntentData
import fit.vitruve.vitruve.presentation.views.exercisesList.ExercisesListActivityIntent
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.newEquationInfoActivity.NewEquationInfoActivityIntent

import java.math.BigDecimal
import java.math.RoundingMode

class Equation1RMFragment : VitruveFragment() {
    /**
     * Holds the view binding only between `onCreateView` and `onDestroyView`; `binding` throws
     * outside that window.
     */
    private var _binding: FragmentMainMenuEquationRmBinding? = null

    /**
     * Set only by a successful fetch or an activity result, so code that reads it before then
     * fails unless it checks `isInitialized` first, as the add-equation menu action does.
     */
    private lateinit var selectedExercise: Exercise
    /**
     * Id and names of the current exercise, known before the full Exercise arrives; `reloadData`
     * checks `isInitialized` on it to decide whether a refresh is possible.
     */
    private lateinit var selectedExerciseInfo: ExerciseInfo

    private val equation1RMViewModel: Equation1RMViewModel by injectedViewModels()

    /**
     * Recomputed on each read as the first formula flagged favourite, or null when none is. The
     * `!!` reads in `updateExerciseFormula` rely on the formula list not changing between reads.
     */
    private val selectedExerciseFormula: ExerciseFormula?
        get() {
            return selectedExercise.formulas.find { it.isFavourite }
        }

    /**
     * Never reassigned here, so the chart style and the chart data always use the percentage mode.
     */
    private var exerciseLineChartMode: ExerciseLineChartMode = ExerciseLineChartMode.PERCENTAGE

    private val binding get() = _binding!!

    /**
     * Launchers are created as property initializers, so they are registered while the fragment is
     * constructed, as the Activity Result API requires. This one reads the picked exercise under
     * "currentExercise"; a non-OK result, a missing extra or a value that is not an Exercise is
     * ignored.
     */
    private val exercisesListLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val updatedExercise = result.data?.getSerializableExtra("currentExercise") as? Exercise
                ?: return@registerForActivityResult
            updateCurrentExercise(newExercise = updatedExercise)
        }
    }

    /**
     * Reads its result under "updatedExercise", unlike the exercise-list launcher.
     */
    private val changeFavouriteEquationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val updatedExercise = result.data?.getSerializableExtra("updatedExercise") as? Exercise
                ?: return@registerForActivityResult
            updateCurrentExercise(newExercise = updatedExercise)
        }
    }

    /**
     * Same contract as the favourite-equation launcher, written with an early return for non-OK
     * results.
     */
    private val newEquationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            return@registerForActivityResult
        }
        val updatedExercise = result.data?.getSerializableExtra("updatedExercise") as? Exercise
            ?: return@registerForActivityResult
        updateCurrentExercise(newExercise = updatedExercise)
    }

    private fun getMainMenuActivity(): MainMenuBottomNavigationActivity {
        return requireActivity() as MainMenuBottomNavigationActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMainMenuEquationRmBinding.inflate(inflater, container, false)
        // The options menu is requested here and again in `onViewCreated`; either call is enough
        // to get `onCreateOptionsMenu` called.
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        setUpUi()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val isLandScape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE

        // Landscape gets a 200 dp chart and portrait 140 dp, converted to pixels before being set.
        binding.exerciseTestLineChartEquationOneRm.layoutParams.height =
            Utils.dpToPx(if (isLandScape) 200 else 140)

        // The action bar and bottom navigation are hidden only in landscape on screens under 7
        // inches. Every other case, including large landscape screens, shows them again, so
        // rotating back to portrait restores them.
        if (isLandScape && Utils.screenInches(requireContext()) < 7.0f) {
            getMainMenuActivity().supportActionBar?.hide()
            getMainMenuActivity().hideBottomNavigationView()
        } else {
            getMainMenuActivity().supportActionBar?.show()
            getMainMenuActivity().showBottomNavigationView()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.equation_one_rm_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.plus_button_equation_one_rep_max_menu -> {
                // A spinning refresh means a fetch is in flight. The action is consumed with a
                // wait message, so the new-equation screen never opens with an exercise that is
                // about to be replaced.
                if (binding.refreshSwipeRefreshEquationOneRm.isRefreshing) {
                    if (view != null) {
                        showSnackbar(binding.snackBarCoordinatorLayoutEquationOneRm, R.string.vitruve_loading_please_wait)
                    }
                    return true
                }

                // With no exercise loaded yet, a dialog offers to choose one instead of opening
                // the new-equation screen.
                if (::selectedExercise.isInitialized) {
                    val intent =
                        NewEquationInfoActivityIntent(
                            requireActivity(),
                            NewEquationInfoActivityIntent.Data(
                                selectedExercise
                            )
                        ).apply {
                            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        }
                    newEquationLauncher.launch(intent)
                } else {
                    VitruveAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.vitruve_attention)
                        .setMessage(R.string.vitruve_no_exercise_selected)
                        .setIcon(R.drawable.ic_baseline_warning_24)
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setNeutralButton(R.string.vitruve_choose_exercise) { dialog, _ ->
                            dialog.dismiss()
                            selectExercise()
                        }
                        .show()
                }

                // Consumes the click on every path of this branch, so the superclass never also
                // handles it.
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the views can be released; later `binding` reads throw.
        _binding = null
    }

    private fun setUpUi() {
        // Runs the setup on the UI thread, or immediately when already there. The observer is
        // attached before the first `getExercise` request is made.
        requireActivity().runOnUiThread {
            setUpChangeExerciseButtonClick()
            setUpSwipeRefreshLayoutAction()
            setUpSelectExerciseClick()
            observeExerciseFetch()
            setUpLineChart()
            tryToLoadLastExerciseUserTrainedWith()
        }
    }

    /**
     * Reads `selectedExercise` when clicked. The screen returns the changed exercise through
     * `changeFavouriteEquationLauncher`.
     */
    private fun setUpChangeExerciseButtonClick() {
        binding.changeExerciseFormulaImageViewEquationOneRepMax.setOnClickListener {
            val intent = ChangeFavouriteEquationActivityIntent(
                requireContext(),
                ChangeFavouriteEquationActivityIntent.Data(
                    selectedExercise
                )
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            changeFavouriteEquationLauncher.launch(intent)
        }
    }

    private fun setUpSwipeRefreshLayoutAction() {
        binding.refreshSwipeRefreshEquationOneRm.setOnRefreshListener {
            reloadData()
        }
    }

    private fun setUpSelectExerciseClick() {
        binding.selectExerciseExercisePickerRowEquationOneRm.setOnClickListener {
            selectExercise()
        }
    }

    private fun setUpLineChart() {
        binding.exerciseTestLineChartEquationOneRm.setUpVitruveEquationStyle(exerciseLineChartMode)
    }

    /**
     * If preferences return no exercise info, nothing is requested and `selectedExerciseInfo`
     * stays uninitialized. The spinner is started here, and the fetch observer stops it. The
     * exercise name is shown from the stored info before the full exercise arrives.
     */
    private fun tryToLoadLastExerciseUserTrainedWith() {
        val exerciseInfo =
            requireContext().let {
                AppPreferencesFactory.create(it)
                    .lastExerciseForUserOrCachedDefaultExerciseInfo(sessionData.user.id)
            } ?: return
        selectedExerciseInfo = exerciseInfo
        binding.refreshSwipeRefreshEquationOneRm.isRefreshing = true
        // `reload = false` here, while pull-to-refresh passes true.
        equation1RMViewModel.getExercise(selectedExerciseInfo.id, reload = false)
        updateCurrentExerciseText()
    }

    private fun observeExerciseFetch() {
        equation1RMViewModel.getExerciseLiveData.observe(viewLifecycleOwner) {
            // The spinner stops for every emission, null included, which also re-enables the
            // add-equation action.
            binding.refreshSwipeRefreshEquationOneRm.isRefreshing = false

            if (it == null) {
                return@observe
            }

            if (it is ResultWithError.Success) {
                selectedExercise = it.successValue
                updateUiAccordingToSelectedExercise()
            } else if (it is ResultWithError.Error) {
                if (view != null) {
                    // The error value is turned into an Int and used as a string resource id for
                    // the snackbar.
                    showSnackbar(binding.snackBarCoordinatorLayoutEquationOneRm, it.errorValue.toInt())
                }
            }
            // Marked idle only after a success or an error, not after a null emission.
            VitruveIdlingResource.setIdle(true)
        }
    }

    /**
     * Shared by all three activity results. Storing the info under the session user's id means the
     * next view creation restores this exercise through `tryToLoadLastExerciseUserTrainedWith`.
     */
    private fun updateCurrentExercise(newExercise: Exercise) {
        selectedExercise = newExercise
        selectedExerciseInfo = ExerciseInfo(
            newExercise.id,
            newExercise.uniqueName,
            newExercise.name
        )
        AppPreferencesFactory.create(requireContext()).setLastExerciseForUser(sessionData.user.id, selectedExerciseInfo)
        updateUiAccordingToSelectedExercise()
    }

    /**
     * Assumes both `selectedExercise` and `selectedExerciseInfo` are set. The last step shows the
     * content that `reloadData` hides.
     */
    private fun updateUiAccordingToSelectedExercise() {
        updateCurrentExerciseText()
        updateRValue()
        updateFormulaStatus()
        updateExerciseFormula()
        updateRectType()
        updateTestValues()
        updateLineChart()
        setContentVisible(true)
    }

    private fun updateCurrentExerciseText() {
        binding.selectExerciseExercisePickerRowEquationOneRm.updateExerciseName(
            ExerciseName.localizedNameOrDefault(
                requireContext(),
                selectedExerciseInfo.uniqueName,
                selectedExerciseInfo.name
            )
        )
    }

    private fun updateRValue() {
        // Shows R² with exactly three fraction digits, or the no-data text when there is no
        // favourite formula or it has no R².
        val r2 = selectedExerciseFormula?.r2
        if (r2 != null) {
            binding.r2TextViewEquationOneRm.text = equation1RMViewModel.formatGenericValue(
                r2,
                minimumFractionDigits = 3,
                maximumFractionDigits = 3
            )
        } else {
            binding.r2TextViewEquationOneRm.setText(R.string.vitruve_no_data)
        }
    }

    private fun updateFormulaStatus() {
        // Rounds to three places HALF_UP before comparing, and BigDecimal comparison ignores
        // scale. For example, 0.9655 becomes 0.966, which is "improvable", while 0.9695 becomes
        // 0.970, which is "almost perfect". Values above 1 count as perfect, and anything under
        // 0.94, negatives included, falls to the "bad, repeat" label.
        val r2 = selectedExerciseFormula?.r2?.setScale(3, RoundingMode.HALF_UP)
        if (r2 != null) {
            val label = when {
                r2 >= BigDecimal("1") -> R.string.vitruve_perfect_equation
                r2 >= BigDecimal("0.97") && r2 < BigDecimal("1.00") -> R.string.vitruve_almost_perfect_equation
                r2 >= BigDecimal("0.94") && r2 < BigDecimal("0.97") -> R.string.vitruve_improvable_equation
                else -> R.string.vitruve_bad_equation_repeat
            }
            binding.r2DescriptionTextViewEquationOneRm.setText(label)
        } else {
            binding.r2DescriptionTextViewEquationOneRm.setText(R.string.vitruve_no_data)
        }
    }

    /**
     * Quadratic term with its sign kept by the formatter; a zero or null coefficient adds nothing.
     */
    private fun appendAValue(value: BigDecimal?): String {
        if (value.isZeroOrNull()) {
            return String.empty
        }
        return equation1RMViewModel.formatGenericValue(
            value!!,
            minimumFractionDigits = 3,
            maximumFractionDigits = 3
        ) + "x²"
    }

    /**
     * `currentValue` is the text built so far. When it is empty, B is the leading term and gets a
     * bare minus sign; otherwise it is joined with a spaced " + " or " - ". The magnitude is
     * formatted from the absolute value so the sign is written only once.
     */
    private fun appendBValue(value: BigDecimal?, currentValue: String): String {
        if (value.isZeroOrNull()) {
            return String.empty
        }
        val formattedValue = equation1RMViewModel.formatGenericValue(
            value!!.abs(),
            minimumFractionDigits = 3,
            maximumFractionDigits = 3
        )
        return if (currentValue == "") {
            if (value > BigDecimal.ZERO) {
                formattedValue + "x"
            } else {
                "-$formattedValue" + "x"
            }
        } else {
            if (value > BigDecimal.ZERO) {
                " + $formattedValue" + "x"
            } else {
                " - $formattedValue" + "x"
            }
        }
    }

    private fun appendCValue(value: BigDecimal?, currentValue: String): String {
        if (value.isZeroOrNull()) {
            return String.empty
        }
        val formattedValue = equation1RMViewModel.formatGenericValue(
            value!!.abs(),
            minimumFractionDigits = 3,
            maximumFractionDigits = 3
        )
        return if (currentValue == "") {
            // Zero already returned above, so `<= 0` here behaves as a negative check.
            if (value <= BigDecimal.ZERO) "-$formattedValue" else formattedValue
        } else {
            if (value > BigDecimal.ZERO) " + $formattedValue" else " - $formattedValue"
        }
    }

    private fun updateExerciseFormula() {
        if (selectedExerciseFormula == null) {
            binding.exerciseFormulaTextViewEquationOneRm.setText(R.string.vitruve_no_data)
            return
        }

        // Builds the terms in order A, B, C, each seeing the text before it. With a = 0.5, b =
        // -1.2 and c = 3, formatted to three digits, this gives "0.500x² - 1.200x + 3.000". With a
        // = 0 and b = -1.2, it gives "-1.200x + 3.000".
        val formulaStringBuilder = StringBuilder()
        formulaStringBuilder.append(appendAValue(selectedExerciseFormula!!.a))
        formulaStringBuilder.append(appendBValue(selectedExerciseFormula!!.b, formulaStringBuilder.toString()))
        formulaStringBuilder.append(appendCValue(selectedExerciseFormula!!.c, formulaStringBuilder.toString()))

        // The "y = " prefix is added only when at least one coefficient is non-zero; all-zero or
        // all-null coefficients show the no-data text.
        if (formulaStringBuilder.isNotEmpty()) {
            formulaStringBuilder.insert(0, "y = ")
            binding.exerciseFormulaTextViewEquationOneRm.text = formulaStringBuilder
        } else {
            binding.exerciseFormulaTextViewEquationOneRm.setText(R.string.vitruve_no_data)
        }
    }

    private fun updateRectType() {
        if (selectedExerciseFormula == null) {
            binding.rectTypeValueTextViewEquationOneRm.setText(R.string.vitruve_no_data)
            return
        }

        // Checks run in order. A max velocity of exactly 0, or a formula with no test data, is
        // labelled "own". A zero or null quadratic coefficient is labelled linear, prefixed with
        // VBT Cam when the formula was created with it. Anything else is labelled polynomial.
        binding.rectTypeValueTextViewEquationOneRm.text =
            if (selectedExercise.formattedMaxVelocity != null && selectedExercise.formattedMaxVelocity == 0f) {
                ResourcesCompat(requireContext()).getString(
                    R.string.vitruve_own
                )
            } else if (selectedExerciseFormula?.formulaTest == null) {
                ResourcesCompat(
                    requireContext()
                ).getString(
                    R.string.vitruve_own
                )
            } else if (selectedExerciseFormula?.a.isZeroOrNull()) {
                if (selectedExerciseFormula!!.createdWithVBTCam) {
                    ResourcesCompat(requireContext()).getString(
                        R.string.vitruve_vbt_cam
                    ).plus(" - ").plus(
                        ResourcesCompat(requireContext()).getString(
                            R.string.vitruve_linear
                        )
                    )
                } else {
                    ResourcesCompat(requireContext()).getString(
                        R.string.vitruve_linear
                    )
                }
            } else {
                ResourcesCompat(
                    requireContext()
                ).getString(
                    R.string.vitruve_polynomial
                )
            }
    }

    /// - Percentages
    private fun updateTestValues() {
        // Fills the five test rows from the favourite formula's test data; a missing formula or
        // test sends nulls, so every row shows no data.
        updateVeryLightTest()
        updateLightTest()
        updateMediumTest()
        updateHeavyTest()
        update1RmTest()
    }

    private fun updateVeryLightTest() {
        updateText(
            binding.veryLightTestItemEquationOneRepMax,
                selectedExerciseFormula?.formulaTest?.veryLightVelocity,
                selectedExerciseFormula?.formulaTest?.veryLightWeight
        )
    }

    private fun updateLightTest() {
        updateText(
            binding.lightTestItemEquationOneRepMax,
            selectedExerciseFormula?.formulaTest?.lightVelocity,
            selectedExerciseFormula?.formulaTest?.lightWeight
        )
    }

    private fun updateMediumTest() {
        updateText(
            binding.mediumTestItemEquationOneRepMax,
            selectedExerciseFormula?.formulaTest?.mediumVelocity,
            selectedExerciseFormula?.formulaTest?.mediumWeight
        )
    }

    private fun updateHeavyTest() {
        updateText(
            binding.heavyTestItemEquationOneRepMax,
            selectedExerciseFormula?.formulaTest?.heavyVelocity,
            selectedExerciseFormula?.formulaTest?.heavyWeight
        )
    }

    private fun update1RmTest() {
        updateText(
            binding.oneRepMaxTestItemEquationOneRepMax,
            selectedExerciseFormula?.formulaTest?.oneRepetitionMaximum1RMVelocity,
            selectedExerciseFormula?.formulaTest?.oneRepetitionMaximumWeight
        )
    }

    /**
     * Each value is wrapped as an SI quantity and converted and formatted by the view model
     * without a unit symbol, to at most two fraction digits. The result is force-unwrapped, so a
     * null from the conversion throws. Velocity and weight are handled separately, so a row can
     * show one value and no data for the other.
     */
    private fun updateText(
        itemView: EquationTestPercentageItemView,
        velocity: BigDecimal?,
        liftWeight: BigDecimal?
    ) {
        if (velocity != null) {
            itemView.updateVelocity(
                equation1RMViewModel.convertAndFormat(
                    UnitWithValue.SISpeed(
                        velocity
                    ),
                    includeSymbol = false,
                    maximumFractionDigits = 2
                )!!
            )
        } else {
            itemView.updateVelocity(R.string.vitruve_no_data)
        }

        if (liftWeight != null) {
            itemView.updateLiftWeight(
                equation1RMViewModel.convertAndFormat(
                    UnitWithValue.SIWeight(
                        liftWeight
                    ),
                    includeSymbol = false,
                    maximumFractionDigits = 2
                )!!
            )
        } else {
            itemView.updateLiftWeight(R.string.vitruve_no_data)
        }
    }

    /// - LineChart
    private fun updateLineChart() {
        // Passes the user's preferred measurement system along with the formula, which may be
        // null.
        binding.exerciseTestLineChartEquationOneRm.setUpVitruveEquationStyleData(
            exerciseLineChartMode,
            sessionData.user.preferredSystemOfMeasurement,
            selectedExerciseFormula
        )
    }

    private fun setContentVisible(isVisible: Boolean) {
        if (isVisible) {
            binding.contentConstrainLayoutEquationOneRm.visibility = View.VISIBLE
        } else {
            binding.contentConstrainLayoutEquationOneRm.visibility = View.GONE
        }
    }

    /// Fetch Data
    private fun reloadData() {
        if (::selectedExerciseInfo.isInitialized) {
            setContentVisible(false)
            equation1RMViewModel.getExercise(selectedExerciseInfo.id, reload = true)
        } else {
            binding.refreshSwipeRefreshEquationOneRm.isRefreshing = false
        }
    }

    /// - Select Exercise
    private fun selectExercise() {
        // The picked exercise comes back through `exercisesListLauncher` under "currentExercise".
        val intentData = ExerciseIntentData(
            true,
            false
        )
        val intent = ExercisesListActivityIntent(requireContext(), intentData).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        exercisesListLauncher.launch(intent)
    }
}
