/*
 * Drives a screen that collects four camera-measured lift tests and a one-rep-max velocity, then
 * turns them into a saved exercise formula. Tests arrive through updateTestData or
 * updateEquationTests and are held in one mutable VBTCamEquationTests; setInfo seeds the
 * one-rep-max velocity from the exercise's unique name. Once hasAllTestsDone is true,
 * calculateFormulaAfterFinishingTests asks TrainingUtils for a quadratic formula and its formula
 * test, caches them and returns display values. saveExerciseFormula must come after that
 * calculation; it validates the cached result and asynchronously publishes the outcome through
 * updatedExercise.
 */
package fit.vitruve.vitruve.presentation.views.equationTestsVBTCam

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
import fit.vitruve.vitruve.presentation.models.EquationTestType
import fit.vitruve.vitruve.presentation.models.QuadraticFormula
import fit.vitruve.vitruve.presentation.models.VBTCamEquationTest
import fit.vitruve.vitruve.presentation.models.VBTCamEquationTests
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

class EquationTestsVBTCamViewModel(
    localizedUnitConverter: LocalizedUnitConverter,
    private val dataValidator: DataValidator,
    private val markFormulaAsFavoriteUseCase: MarkFormulaAsFavoriteUseCase
): VitruveViewModel(localizedUnitConverter) {

    /**
     * Holds either Success with the exercise returned by the use case or Error with a string
     * resource id; validation failures are posted synchronously, network results later from the
     * coroutine.
     */
    private val _updatedExercise = MutableLiveData<ResultWithError<Exercise?, Int>>()
    val updatedExercise: LiveData<ResultWithError<Exercise?, Int>> = _updatedExercise

    private val equationTests = VBTCamEquationTests()

    /**
     * Stays null until calculateFormulaAfterFinishingTests runs; saveExerciseFormula throws
     * IllegalArgumentException through requireNotNull if called before that.
     */
    private var quadraticFormulaAndFormulaTest: Pair<QuadraticFormula, FormulaTest>? = null
    var lastSelectedTestType: EquationTestType? = null
    lateinit var lastLiftWeight: BigDecimal
    /**
     * Assigned in saveExerciseFormula before validation, so it keeps the R² even when the save is
     * rejected.
     */
    lateinit var roundedR2: BigDecimal

    fun setInfo(exerciseUniqueName: String) {
        setUpOneRepMaxVelocity(exerciseUniqueName)
    }

    /**
     * Types other than the four listed fall into the empty else branch and leave the tests
     * unchanged.
     */
    fun updateTestData(type: EquationTestType, test: VBTCamEquationTest) {
        when (type){
            EquationTestType.VERY_LIGHT -> equationTests.veryLight = test
            EquationTestType.LIGHT -> equationTests.light = test
            EquationTestType.MEDIUM -> equationTests.medium = test
            EquationTestType.HEAVY -> equationTests.heavy = test
            else -> {}
        }
    }

    fun equationTests() = equationTests.copy()
    /**
     * Converts the stored SI speed into the user's display unit with at most two fraction digits;
     * the !! throws if conversion yields null.
     */
    fun formattedOneRepMaxVelocity(): String = convertAndFormat(UnitWithValue.SISpeed(equationTests.oneRepMaxVelocity), false, maximumFractionDigits = 2)!!

    /**
     * Parses the input in the user's unit into SI; unparsable text makes convertValue return null
     * and the !! throw, so oneRepMaxVelocityValidation should pass first.
     */
    fun updateOneRepMaxVelocity(newValue: String) {
        equationTests.oneRepMaxVelocity = convertValue(UnitWithValue.InputSpeed(newValue))!!
    }

    fun hasAllTestsDone(): Boolean {
        return equationTests.veryLight != null &&
                equationTests.light != null &&
                equationTests.medium != null &&
                equationTests.heavy != null
    }

    /**
     * The !! throws if TrainingUtils cannot build a formula, so callers should check
     * hasAllTestsDone first; the cached pair is what saveExerciseFormula later reads, and
     * oneRepMax falls back to "-" when formatting returns null.
     */
    fun calculateFormulaAfterFinishingTests(): FormattedFormulaValues {
        quadraticFormulaAndFormulaTest = TrainingUtils.quadraticFormulaAndFormulaTest(equationTests)!!
        val r2Value = quadraticFormulaAndFormulaTest!!.first.roundedR2
        val oneRepMax = quadraticFormulaAndFormulaTest!!.second.oneRepetitionMaximumWeight

        return FormattedFormulaValues(
            r2 = formatR2(r2Value),
            r2Description = r2Description(r2Value),
            oneRepMax = convertAndFormat(UnitWithValue.SIWeight(value = oneRepMax), false, maximumFractionDigits = 2) ?: "-",
            backgroudColor = getR2BackgroundColorId(r2Value)
        )
    }

    /**
     * Branches are tried top to bottom, so the upper bounds never change the outcome: 0.985 gives
     * yellow, 0.95 orange and 0.93 red.
     */
    private fun getR2BackgroundColorId(r2Value: BigDecimal): Int {
        return when {
            r2Value >= BigDecimal("1") -> R.color.very_light_green
            r2Value >= BigDecimal("0.97") && r2Value < BigDecimal("1") -> R.color.very_light_yellow
            r2Value >= BigDecimal("0.94") && r2Value < BigDecimal("0.97") -> R.color.very_light_orange
            else -> R.color.very_light_red
        }
    }

    /**
     * Builds a favourite formula named after today's date in dd-MM-yyyy form, flagged as created
     * with the camera, and hands it to the private overload with the session token and user id; an
     * invalid test set stops here with an Error instead.
     */
    fun saveExerciseFormula(exerciseId: String, currentExerciseFormulas: List<ExerciseFormula>) {

        val (
            quadraticFormula,
            formulaTest
        ) = requireNotNull(quadraticFormulaAndFormulaTest)

        val roundedR2 = quadraticFormula.roundedR2
        this.roundedR2 = roundedR2

        val error = validateExercise(roundedR2)
        if (error != null) {
            _updatedExercise.value = ResultWithError.Error(error)
            return
        }

        val registerDate = Date()
        val formattedRegisterDate = SimpleDateFormat("dd-MM-yyyy", locale).format(registerDate)

        val exerciseFormula = ExerciseFormula(
            name = formattedRegisterDate,
            a = quadraticFormula.a.toString().toBigDecimal(),
            b = quadraticFormula.b.toString().toBigDecimal(),
            c = quadraticFormula.c.toString().toBigDecimal(),
            r2 = roundedR2,
            formulaTest = formulaTest,
            isFavourite = true,
            date = registerDate,
            createdWithVBTCam = true
        )

        saveExerciseFormula(
            sessionData.token,
            exerciseId,
            sessionData.user.id,
            exerciseFormula,
            currentExerciseFormulas
        )
    }

    /**
     * Input that cannot be converted counts as invalid; otherwise DataValidator decides on the
     * converted weight.
     */
    fun liftWeightValidation(value: String): Boolean {

        val liftWeight = convertValue(UnitWithValue.InputWeight(value))

        if (liftWeight != null) {
            return dataValidator.validateLiftWeight(liftWeight)
        }

        return false
    }

    fun oneRepMaxVelocityValidation(value: String): Boolean {
        val oneRepMaxVelocity = convertValue(UnitWithValue.InputSpeed(value))

        if (oneRepMaxVelocity != null) {
            return dataValidator.validateRepetitionSpeed(oneRepMaxVelocity)
        }

        return false
    }

    /**
     * Copies field by field into the held instance instead of replacing it, so the property keeps
     * pointing at the same object.
     */
    fun updateEquationTests(equationTests: VBTCamEquationTests) {
        this.equationTests.veryLight = equationTests.veryLight
        this.equationTests.light = equationTests.light
        this.equationTests.medium = equationTests.medium
        this.equationTests.heavy = equationTests.heavy
        this.equationTests.oneRepMaxVelocity = equationTests.oneRepMaxVelocity
    }

    /**
     * Shows R² with at most three fraction digits.
     */
    private fun formatR2(
        input: BigDecimal
    ): String {
        return formatGenericValue(
            value = input,
            maximumFractionDigits = 3
        )
    }

    /**
     * Returns the first failing check's string id or null when all pass, and throws if any of the
     * four tests is missing. Weights must rise strictly from very light to heavy: 20, 40, 60, 80
     * passes, while 20, 40, 40, 80 fails on the duplicate. Velocities are listed heavy first, so
     * they must rise strictly in the other direction, meaning each lighter test is faster.
     */
    private fun validateExercise(r2Value: BigDecimal): Int? {
        val veryLight = requireNotNull(equationTests.veryLight)
        val light = requireNotNull(equationTests.light)
        val medium = requireNotNull(equationTests.medium)
        val heavy = requireNotNull(equationTests.heavy)

        val weightList = listOf(
            veryLight.liftWeight,
            light.liftWeight,
            medium.liftWeight,
            heavy.liftWeight
        )

        val velocityList = listOf(
            heavy.averageVelocity,
            medium.averageVelocity,
            light.averageVelocity,
            veryLight.averageVelocity
        )

        return when {
            // Also catches the 0 that setUpOneRepMaxVelocity assigns to unlisted exercises,
            // forcing the user to enter a velocity.
            equationTests.oneRepMaxVelocity <= BigDecimal("0.01") ->
                R.string.vitruve_error_invalid_one_rep_max_velocity
            // The heaviest test must still be faster than the one-rep-max velocity.
            heavy.averageVelocity <= equationTests.oneRepMaxVelocity ->
                R.string.vitruve_error_invalid_heavy_test_velocity
            weightList.sorted() != weightList || weightList.toSet().size != weightList.size ->
                R.string.vitruve_error_invalid_test_weights
            velocityList.sorted() != velocityList || velocityList.toSet().size != velocityList.size ->
                R.string.vitruve_error_invalid_test_velocities
            r2Value.isZeroOrNull() ->
                R.string.vitruve_error_invalid_test_r2_value
            else -> null
        }
    }

    /**
     * Uses the same R² bands as getR2BackgroundColorId so text and colour always agree.
     */
    private fun r2Description(r2Value: BigDecimal): Int {
        return when {
            r2Value >= BigDecimal("1") -> R.string.vitruve_perfect_equation
            r2Value >= BigDecimal("0.97") && r2Value < BigDecimal("1") -> R.string.vitruve_almost_perfect_equation
            r2Value >= BigDecimal("0.94") && r2Value < BigDecimal("0.97") -> R.string.vitruve_improvable_equation
            else-> R.string.vitruve_bad_equation_repeat
        }
    }

    /**
     * Runs on the main dispatcher so _updatedExercise.value can be set directly.
     * CancellationException is rethrown so cancelling the coroutine is not reported as a failure;
     * any other error is recorded in Crashlytics, logged and mapped to a message id, with the when
     * branches tried in order and unknown errors getting the generic message.
     */
    private fun saveExerciseFormula(
        token: String,
        exerciseId: String,
        userId: String,
        exerciseFormula: ExerciseFormula,
        currentExerciseFormulas: List<ExerciseFormula>
    ) {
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
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {

                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")

                _updatedExercise.value = when (e) {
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
    
    /**
     * Unlisted names get 0, which validateExercise rejects. Because the guard compares against
     * 0.22 and "PU" also maps to 0.22, a later call can still replace that value, while any other
     * seeded value stays in place.
     */
    private fun setUpOneRepMaxVelocity(exerciseUniqueName: String) {

        // Only replaces the generic default velocity with a per-exercise one
        if (equationTests.oneRepMaxVelocity != BigDecimal("0.22")) {
            return
        }

        equationTests.oneRepMaxVelocity = when (exerciseUniqueName) {
            "PP",
            "CLE",
            "ROW",
            "SNT" -> BigDecimal("0.53")

            "BP" -> BigDecimal("0.18")
            "MP" -> BigDecimal("0.2")
            "PU" -> BigDecimal("0.22")
            "HT" -> BigDecimal("0.24")

            "BSQ",
            "HSQ",
            "FSQ" -> BigDecimal("0.32")

            "DL",
            "SDL" -> BigDecimal("0.14")

            else -> BigDecimal("0")
        }
    }

    /**
     * r2Description and backgroudColor hold Android resource ids, not display text or colour
     * values.
     */
    data class FormattedFormulaValues(
        val r2: String,
        val r2Description: Int,
        val oneRepMax: String,
        val backgroudColor: Int
    )

    companion object {
        /**
         * Tag used by Log.e when a save fails.
         */
        const val TAG = "EquationTestsVM"
    }
}
