package fit.vitruve.vitruve.exercises

import com.google.gson.Gson

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.mappers.ExerciseMapper

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The rules by which every exercise the backend sends becomes the app's Exercise (the Exercises tab's journeys
 * rest on them): its required fields, its trimmed name and the defaults of what it leaves out.
 */
class ExerciseMappingTest {

    private fun map(json: String) = ExerciseMapper.dtoToEntity(Gson().fromJson(json, ExerciseDto::class.java))

    @Test
    fun anExerciseTakesItsFieldsAndTheDefaultsOfWhatItLeavesOut() {
        val exercise = map(
            """{"_id":"e1","exerciseId":"BP","name":" Bench press ","owner":"o1","athlete":"a1","photo":"icons/BP.png",
            "rom":35,"vbtCamRom":40,"isFavourite":true,"muscles":["m1"],"vitruveTags":["Press"],"secondaryMetrics":[],
            "formulas":[{"name":"f1","a":0,"b":5,"c":2}]}"""
        ).getOrThrow()

        assertEquals(listOf("e1", "BP", "Bench press", "a1", "icons/BP.png"),
            listOf(exercise.id, exercise.uniqueName, exercise.name, exercise.athleteId, exercise.iconPath))
        assertEquals(listOf(35, 40), listOf(exercise.rangeOfMotionROM, exercise.vbtCamRangeOfMotionROM))
        assertEquals(true, exercise.isFavourite)
        assertEquals(listOf("m1"), exercise.muscleIds)
        assertEquals(listOf("Press"), exercise.vitruveTags)
        assertEquals(emptyList<TrainingMetric>(), exercise.secondaryMetrics)
        // An equation without r², as the app saves one made by hand, is kept with no r².
        assertEquals(listOf(listOf(5, 2, null)), exercise.formulas.map { listOf(it.b.toInt(), it.c.toInt(), it.r2) })

        val bare = map("""{"_id":"e2","exerciseId":"e2","name":"Sled push","athlete":"a1"}""").getOrThrow()
        assertEquals(listOf(20, 20), listOf(bare.rangeOfMotionROM, bare.vbtCamRangeOfMotionROM))
        assertEquals(false, bare.isFavourite)
        assertEquals(TrainingMetric.MAIN_VELOCITY_METRIC, bare.mainMetric)
        assertEquals(listOf(TrainingMetric.POWER, TrainingMetric.PEAK_VELOCITY, TrainingMetric.ROM), bare.secondaryMetrics)
    }

    @Test
    fun anExerciseWithoutItsUniqueNameNameOrAthleteIsRefusedNamingThem() {
        val error = map("""{"_id":"e3","owner":"o1"}""").exceptionOrNull() as VitruveUserExerciseMapperError.FieldError

        assertEquals(listOf("uniqueName", "name", "athleteId"), error.missingValueFieldNames)
    }
}
