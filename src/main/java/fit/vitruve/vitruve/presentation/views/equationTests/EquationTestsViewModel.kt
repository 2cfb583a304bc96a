/*
 * Drives a screen where four load tests, from very light to heavy, and a one-rep-max velocity are
 * collected into one held EquationTests, then turned into a quadratic formula that is saved as the
 * exercise's favourite formula. Tests arrive through updateTestData or updateEquationTests, and
 * user-unit text is converted to SI by the base class's converter.
 * calculateFormulaAfterFinishingTests caches the formula/test pair that saveExerciseFormula
 * requires, so it must run first. The save outcome is reported only through updatedExercise, as a
 * Success or as an Error carrying a string resource id.
 */
package fit.vitruve.vitruve.presentation.views.equationTests

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.FormulaTest
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.markFormulaAsFavoriteUseCase.MarkFormulaAsFavoriteUseCase
import fit.vitruve.vitruve.presentation.models.EquationTest
import fit.vitruve.vitruve.presentation.models.EquationTestType
import fit.vitruve.vitruve.presentation.models.EquationTests
import fit.vitruve.vitruve.presentation.models.QuadraticFormula
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.extensions.isZeroOrNull
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EquationTestsViewModel(
    localizedUnitConverter: LocalizedUnitConverter,
    private val dataValidator: DataValidator,
    private val markFormulaAsFavoriteUseCase: MarkFormulaAsFavoriteUseCase
) : VitruveViewModel(localizedUnitConverter) {

    /**
     * Display-ready result of a formula calculation: r2 is text with exactly three decimals,
     * r2Description is a string resource id and backgroudColor is a color resource id, both chosen
     * from the same R² bands.
     */
    data class FormattedFormulaValues(
        val r2: String,
        val r2Description: Int,
        val oneRepMax: String,
        val backgroudColor: Int
    )

    companion object {
        const val TAG = "EquationTestsVM"
    }

    // State
    private val _updatedExercise = MutableLiveData<ResultWithError<Exercise?, Int>>()
    /**
     * Emits Success with the use case's exercise, which may be null, or Error with a string
     * resource id from validation or from a failed save.
     */
    val updatedExercise: LiveData<ResultWithError<Exercise?, Int>> get() = _updatedExercise
    /**
     * Held for the view model's lifetime and never reassigned; every update writes into its
     * fields.
     */
    private val equationTests = EquationTests()
    var lastSelectedTestType: EquationTestType? = null
    /**
     * Null until calculateFormulaAfterFinishingTests runs; saveExerciseFormula throws
     * IllegalArgumentException while it is still null.
     */
    private var quadraticFormulaAndFormulaTest: Pair<QuadraticFormula, FormulaTest>? = null
    /**
     * Set only by the public saveExerciseFormula; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var roundedR2: BigDecimal
    lateinit var lastLiftWeight: BigDecimal

    // Public API

    fun setInfo(exerciseUniqueName: String) = setUpOneRepMaxVelocity(exerciseUniqueName)

    /**
     * Stores the test in the slot for its type; any other type value falls to the empty else
     * branch and is ignored.
     */
    fun updateTestData(type: EquationTestType, test: EquationTest) {
        when (type) {
            EquationTestType.VERY_LIGHT -> equationTests.veryLight = test
            EquationTestType.LIGHT -> equationTests.light = test
            EquationTestType.MEDIUM -> equationTests.medium = test
            EquationTestType.HEAVY -> equationTests.heavy = test
            else -> { }
        }
    }

    /**
     * Hands out copy() instead of the held instance, so changes go through the update methods.
     */
    fun equationTests(): EquationTests = equationTests.copy()

    /**
     * The !! throws if the converter cannot format the stored SI speed.
     */
    fun formattedOneRepMaxVelocity(): String = convertAndFormat(UnitWithValue.SISpeed(equationTests.oneRepMaxVelocity), false, maximumFractionDigits = 2)!!
    fun formattedOneRepMaxVelocityDouble(): Double? = convertValue(UnitWithValue.SISpeed(equationTests.oneRepMaxVelocity))?.toDouble()
    fun updateOneRepMaxVelocity(newValue: String) {
        val input = UnitWithValue.InputSpeed(newValue)
        // convertValue turns user-unit text into SI; the !! throws on unconvertible text, so
        // callers should check oneRepMaxVelocityValidation first.
        equationTests.oneRepMaxVelocity = convertValue(input)!!
    }

    fun hasAllTestsDone(): Boolean {
        return equationTests.veryLight != null &&
                equationTests.light != null &&
                equationTests.medium != null &&
                equationTests.heavy != null
    }

    /**
     * Throws NullPointerException if TrainingUtils returns no formula. A missing one-rep-max
     * weight is shown as "-". R², description and color all come from the same rounded R² value.
     */
    fun calculateFormulaAfterFinishingTests(): FormattedFormulaValues {
        quadraticFormulaAndFormulaTest = TrainingUtils.quadraticFormulaAndFormulaTest(equationTests)!!
        val formulaR2 = quadraticFormulaAndFormulaTest!!.first.roundedR2
        val oneRepMax = convertAndFormat(UnitWithValue.SIWeight(
            quadraticFormulaAndFormulaTest!!.second.oneRepetitionMaximumWeight
        ), false, maximumFractionDigits = 2) ?: "-"
        return FormattedFormulaValues(
            r2 = formatR2(formulaR2),
            r2Description = r2Description(formulaR2),
            oneRepMax = oneRepMax,
            backgroudColor = getR2BackgroundColorId(formulaR2)
        )
    }

    fun saveExerciseFormula(exerciseId: String, currentExerciseFormulas: List<ExerciseFormula>) {
        // Destructures the pair cached by calculateFormulaAfterFinishingTests.
        val (quadraticFormula, formulaTest) = requireNotNull(quadraticFormulaAndFormulaTest)
        roundedR2 = quadraticFormula.roundedR2
        // The do/while(false) runs once: a validation error is posted as Error and the method
        // returns without saving, while a null error breaks out to the save.
        do {
            val error = validateExercise(roundedR2) ?: break
            _updatedExercise.value = ResultWithError.Error(error)
            return
        } while (false)
        // The same Date gives both the formula's name, as day-month-year text in the base class's
        // locale, and its date field.
        val date = Date()
        val formattedDate = SimpleDateFormat("dd-MM-yyyy", locale).format(date)
        // Each coefficient becomes a BigDecimal parsed from its own string form.
        val a = quadraticFormula.a.toString().toBigDecimal()
        val b = quadraticFormula.b.toString().toBigDecimal()
        val c = quadraticFormula.c.toString().toBigDecimal()
        val exerciseFormula = ExerciseFormula(
            name = formattedDate,
            a = a,
            b = b,
            c = c,
            r2 = roundedR2,
            formulaTest = formulaTest,
            isFavourite = true,
            date = date,
            createdWithVBTCam = false
        )
        saveExerciseFormula(
            token = sessionData.token,
            exerciseId = exerciseId,
            userId = sessionData.user.id,
            exerciseFormula = exerciseFormula,
            currentExerciseFormulas = currentExerciseFormulas
        )
    }

    /**
     * False when the text cannot be converted; otherwise the validator's verdict on the SI value.
     */
    fun liftWeightValidation(value: String): Boolean {
        val input = UnitWithValue.InputWeight(value)
        val convertedValue = convertValue(input) ?: return false
        return dataValidator.validateLiftWeight(convertedValue)
    }

    fun oneRepMaxVelocityValidation(value: String): Boolean {
        val input = UnitWithValue.InputSpeed(value)
        val convertedValue = convertValue(input) ?: return false
        return dataValidator.validateRepetitionSpeed(convertedValue)
    }

    /**
     * Copies all five fields into the held instance, because equationTests is a val and cannot be
     * replaced.
     */
    fun updateEquationTests(equationTests: EquationTests) {
        this.equationTests.veryLight = equationTests.veryLight
        this.equationTests.light = equationTests.light
        this.equationTests.medium = equationTests.medium
        this.equationTests.heavy = equationTests.heavy
        this.equationTests.oneRepMaxVelocity = equationTests.oneRepMaxVelocity
    }

    // Private API

    private fun formatR2(input: BigDecimal) = formatGenericValue(input, minimumFractionDigits = 3, maximumFractionDigits = 3)

    /**
     * Returns a string resource id for the first failed check, or null when all pass. It throws
     * IllegalArgumentException if any of the four tests is missing.
     */
    private fun validateExercise(r2Value: BigDecimal): Int? {
        val veryLight = requireNotNull(equationTests.veryLight)
        val light = requireNotNull(equationTests.light)
        val medium = requireNotNull(equationTests.medium)
        val heavy = requireNotNull(equationTests.heavy)
        val weightsList: List<BigDecimal> = listOf(
            veryLight.liftWeight,
            light.liftWeight,
            medium.liftWeight,
            heavy.liftWeight
        )
        // Listed from heavy to very light, so sorting ascending checks that speed falls as weight
        // rises.
        val speedsList: List<BigDecimal> = listOf(
            heavy.meanPropulsiveVelocity,
            medium.meanPropulsiveVelocity,
            light.meanPropulsiveVelocity,
            veryLight.meanPropulsiveVelocity
        )
        do {
            // Checks run in a fixed order and the first failure wins: a one-rep-max velocity of
            // 0.01 or less, then a heavy test no faster than it.
            if (equationTests.oneRepMaxVelocity <= BigDecimal("0.01")) {
                return R.string.vitruve_error_invalid_one_rep_max_velocity
            }
            if (heavy.meanPropulsiveVelocity <= equationTests.oneRepMaxVelocity) {
                return R.string.vitruve_error_invalid_heavy_test_velocity
            }
            // Weights must rise strictly from very light to heavy: 20, 40, 60, 80 passes, while
            // 20, 40, 40, 80 fails because its set has 3 items, not 4. Velocities are checked the
            // same way, so heavy 0.4, medium 0.6, light 0.8, very light 1.0 passes.
            if ((weightsList.sorted() != weightsList) || (weightsList.toSet().size != weightsList.size)) {
                return R.string.vitruve_error_invalid_test_weights
            } else if ((speedsList.sorted() != speedsList) || (speedsList.toSet().size != speedsList.size)) {
                return R.string.vitruve_error_invalid_test_velocities
            } else if (r2Value.isZeroOrNull()) {
                return R.string.vitruve_error_invalid_test_r2_value
            } else {
                break
            }
        } while (false)
        return null
    }

    /**
     * Bands: 1 or more is perfect, [0.97, 1) is almost perfect and [0.94, 0.97) is improvable.
     * Anything lower, negative values included, asks for a repeat, so 0.95 is improvable.
     */
    private fun r2Description(r2Value: BigDecimal): Int = when {
        r2Value >= BigDecimal.ONE -> R.string.vitruve_perfect_equation
        (r2Value >= BigDecimal("0.97") && r2Value < BigDecimal.ONE) -> R.string.vitruve_almost_perfect_equation
        (r2Value >= BigDecimal("0.94") && r2Value < BigDecimal("0.97")) -> R.string.vitruve_improvable_equation
        else -> R.string.vitruve_bad_equation_repeat
    }

    /**
     * Uses the same bands as r2Description, so 0.95 maps to orange and 0.93 to red.
     */
    private fun getR2BackgroundColorId(r2Value: BigDecimal): Int = when {
        r2Value >= BigDecimal.ONE -> R.color.very_light_green
        (r2Value >= BigDecimal("0.97") && r2Value < BigDecimal.ONE) -> R.color.very_light_yellow
        (r2Value >= BigDecimal("0.94") && r2Value < BigDecimal("0.97")) -> R.color.very_light_orange
        else -> R.color.very_light_red
    }

    private fun saveExerciseFormula(token: String, exerciseId: String, userId: String,
                                    exerciseFormula: ExerciseFormula,
                                    currentExerciseFormulas: List<ExerciseFormula>) {
        // Runs on Main so that setting LiveData.value happens on the main thread.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val exercise = markFormulaAsFavoriteUseCase.execute(
                    token = token,
                    userId = userId,
                    exerciseId = exerciseId,
                    newFavoriteFormula = exerciseFormula,
                    currentExerciseFormulas = currentExerciseFormulas
                )
                _updatedExercise.value = ResultWithError.Success(exercise)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Every other failure is recorded and logged, then mapped to a message id by its
                // type; the first matching branch wins, and unmatched types get the generic error.
                Firebase.crashlytics.recordException(error)
                Log.e(TAG, error.message ?: "")
                _updatedExercise.value = when (error) {
                    is NetworkServiceError.InvalidResponse -> ResultWithError.Error(R.string.vitruve_error_invalid_response)
                    is NetworkServiceError.Failure -> ResultWithError.Error(R.string.vitruve_network_error)
                    is NetworkServiceError.ConnectionError -> ResultWithError.Error(R.string.vitruve_internet_connection_error)
                    is AuthenticationError -> ResultWithError.Error(R.string.vitruve_authentication_error)
                    is VitruveUserExerciseMapperError -> ResultWithError.Error(R.string.vitruve_error_in_the_response)
                    is UpdateExercisesError -> ResultWithError.Error(R.string.vitruve_error_updating_exercise)
                    else -> ResultWithError.Error(R.string.vitruve_error)
                }
            }
        }
    }

    private fun setUpOneRepMaxVelocity(exerciseUniqueName: String) {
        // Only runs while the velocity equals 0.22. Once a name maps to another value, such as
        // "BP" to 0.18, later calls return early. A name not listed sets 0, which validateExercise
        // later rejects.
        if (equationTests.oneRepMaxVelocity != BigDecimal("0.22")) return
        // Constant val set up for some exercises
        equationTests.oneRepMaxVelocity = when (exerciseUniqueName) {
            "BP" -> BigDecimal("0.18")
            "DL", "SDL" -> BigDecimal("0.14")
            "PU" -> BigDecimal("0.22")
            "MP" -> BigDecimal("0.2")
            "BSQ", "HSQ", "FSQ" -> BigDecimal("0.32")
            "PP", "CLE", "ROW", "SNT" -> BigDecimal("0.53")
            "HT" -> BigDecimal("0.24")
            else -> BigDecimal("0")
        }
    }

}
