/*
 * Converts exercise data between the network DTOs, the domain models and the presentation models.
 * On the read side, dtoToEntity checks the required fields, maps every formula through
 * ExerciseFormulaMapper and fills in defaults for missing optional values, reporting bad data as a
 * failed Result. dtoListToEntities runs it over a list and fails as a unit. On the write side,
 * updateEntityToDto and the NewExercise extensions copy domain values into update DTOs, and the
 * other extensions build display info from icons, muscles and work groups.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.ExerciseMainVariable
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.models.exercise.MuscleWorkGroup
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.domain.models.errors.VitruveFormulaMapperError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.domain.models.exercise.UpdateExerciseData
import fit.vitruve.vitruve.domain.models.exercise.toDTO
import fit.vitruve.vitruve.presentation.models.ExerciseIcon
import fit.vitruve.vitruve.presentation.models.ExerciseIconInfo
import fit.vitruve.vitruve.presentation.models.ExerciseMuscleInfo
import fit.vitruve.vitruve.presentation.models.MuscleWorkGroupInfo
import fit.vitruve.vitruve.presentation.utils.TrainingConstants

/**
 * Maps between the exercise domain models and their DTOs.
 */
object ExerciseMapper {

    /**
     * Fails with FormulasMappingError if any formula fails, otherwise with FieldError naming each
     * missing required field. The formula check runs first, so a DTO with no name and one bad
     * formula yields FormulasMappingError.
     */
    fun dtoToEntity(dto: ExerciseDto): Result<Exercise> {
        val unmapped = mutableListOf<String>()
        // Destructuring is positional through the DTO's component functions, so every name and
        // underscore here must line up with the property order of ExerciseDto; reordering those
        // properties would bind wrong values wherever the types still match.
        val (
            id,
            uniqueName,
            name,
            formulas,
            _,
            creator,
            imagePath,
            rom,
            rm,
            vbtRom,
            msr,
            pvr,
            pr,
            _,
            _,
            _,
            predominantWorkGroup,
            muscleIds,
            tags,
            customTags,
            favorite,
            videoUrl,
            comments,
            mainVariable,
            _,
            _,
            _,
            searchTerms,
            mainMetric,
            secondaryMetrics
        ) = dto

        // If any of the required fields is null, it's considered not mapped
        if (uniqueName == null) unmapped.add("uniqueName")
        if (name == null) unmapped.add("name")
        // A missing creator is reported as "athleteId", the domain field it fills.
        if (creator == null) unmapped.add("athleteId")

        // Try to map formulas and if any of them fails return a FormulasMappingError
        val mappedFormulas = formulas?.let { list ->
            val errors = mutableListOf<VitruveFormulaMapperError>()
            val mapped = mutableListOf<ExerciseFormula>()

            list.forEach {
                val mappedFormula = ExerciseFormulaMapper.dtoToEntity(it)
                if(mappedFormula.isSuccess) mapped.add(mappedFormula.getOrThrow())
                // Every failure from ExerciseFormulaMapper is expected to be a
                // VitruveFormulaMapperError; one of any other type makes this cast throw instead
                // of being collected.
                mappedFormula.exceptionOrNull()?.let { error ->
                    errors.add(error as VitruveFormulaMapperError)
                }
            }

            // Because let is inline, this return leaves dtoToEntity itself, and one bad formula
            // among three discards the two good ones.
            if (errors.isNotEmpty())
                return Result.failure(
                    VitruveUserExerciseMapperError.FormulasMappingError(errors)
                )
            mapped
        } ?: emptyList()

        // The null checks repeat what unmapped records so the three values smart-cast to non-null
        // below. Missing ROM values take DEFAULT_RANGE_OF_MOTION_IN_CM, and only a null
        // secondaryMetrics becomes POWER, PEAK_VELOCITY, ROM, while an empty list stays empty. The
        // name is trimmed, so "  Squat " becomes "Squat".
        if (unmapped.isEmpty() && uniqueName != null && name != null && creator != null)
           return Result.success(
               Exercise(
                  id = id,
                  uniqueName = uniqueName,
                  name = name.trim(),
                  formulas = mappedFormulas,
                  athleteId = creator,
                  iconPath = imagePath,
                  rangeOfMotionROM = rom ?: TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM,
                  oneRepMaxVelocityThreshold = rm,
                  vbtCamRangeOfMotionROM = vbtRom ?: TrainingConstants.DEFAULT_RANGE_OF_MOTION_IN_CM,
                  maxSpeedRecord = msr,
                  peakSpeedRecord = pvr,
                  powerRecord = pr,
                  predominantWorkGroup = predominantWorkGroup,
                  muscleIds = muscleIds ?: emptyList(),
                  vitruveTags = tags ?: emptyList(),
                  customTags = customTags ?: emptyList(),
                  isFavourite = favorite ?: false,
                  videoUrl = videoUrl,
                  comments = comments,
                  mainVariable = mainVariable ?: ExerciseMainVariable.MEAN_PROPULSIVE_VELOCITY_MPV,
                  searchTerms = searchTerms ?: emptyList(),
                  mainMetric = mainMetric ?: TrainingMetric.MAIN_VELOCITY_METRIC,
                  secondaryMetrics = secondaryMetrics ?: listOf(
                      TrainingMetric.POWER,
                      TrainingMetric.PEAK_VELOCITY,
                      TrainingMetric.ROM
                  )
               )
           )
        else
            return Result.failure(
                VitruveUserExerciseMapperError.FieldError(unmapped)
            )
    }

    /**
     * All or nothing: one failing DTO among ten makes the call fail with Errors, which pairs each
     * failure with its source DTO, and the nine mapped exercises are dropped.
     */
    fun dtoListToEntities(dtos: List<ExerciseDto>): Result<List<Exercise>> {
        if (dtos.isEmpty()) return Result.success(emptyList())
        val successfully = mutableListOf<Exercise>()
        val errors = mutableListOf<Pair<VitruveUserExerciseMapperError, ExerciseDto>>()

        dtos.forEach { dto ->
            val mapped = dtoToEntity(dto)
            if (mapped.isSuccess) successfully.add(mapped.getOrThrow())
            // Each failure from dtoToEntity must be a VitruveUserExerciseMapperError; any other
            // failure makes this cast throw.
            mapped.exceptionOrNull()?.let { error ->
                errors.add(
                    Pair(error as VitruveUserExerciseMapperError, dto)
                )
            }
        }

        return if (errors.isEmpty()) Result.success(successfully)
        else {
            Result.failure(
                VitruveUserExercisesMapperError.Errors(errors)
            )
        }
    }

    /**
     * Copies field for field, except that mainMetrics feeds mainMetric and the nested map converts
     * each formula with ExerciseFormulaMapper.entityToDto while keeping the outer structure of
     * formulas.
     */
    fun updateEntityToDto(updateExerciseData: UpdateExerciseData): UpdateExerciseDto {
        return UpdateExerciseDto(
            name = updateExerciseData.name,
            imagePath = updateExerciseData.imagePath,
            formulas = updateExerciseData.formulas
                .map { list ->
                    list.map{ ExerciseFormulaMapper.entityToDto(it) }
                },
            rangeOfMotionROM = updateExerciseData.rangeOfMotionROM,
            vbtCamRom = updateExerciseData.vbtCamRom,
            thresholdOneRepetitionMaximum1RM = updateExerciseData.thresholdOneRepetitionMaximum1RM,
            predominantWorkGroup = updateExerciseData.predominantWorkGroup,
            muscleIds = updateExerciseData.muscleIds,
            vitruveTags = updateExerciseData.vitruveTags,
            customTags = updateExerciseData.customTags,
            mainVariable = updateExerciseData.mainVariable,
            isFavourite = updateExerciseData.isFavourite,
            videoUrl = updateExerciseData.videoUrl,
            comments = updateExerciseData.comments,
            mainMetric = updateExerciseData.mainMetrics,
            secondaryMetrics = updateExerciseData.secondaryMetrics
        )
    }

    /**
     * Only uniqueName is carried over; imagePath is always null.
     */
    fun ExerciseIcon.toExerciseInfo(): ExerciseIconInfo {
        return ExerciseIconInfo(
            imagePath = null,
            uniqueName = this.uniqueName
        )
    }

    /**
     * The muscle name supplies both its raw text and its string resource id, and the work group is
     * reduced to its raw value.
     */
    fun ExerciseMuscle.toMuscleExerciseInfo(): ExerciseMuscleInfo {
        return ExerciseMuscleInfo(
            firebaseID = this.firebaseID,
            name = this.name.rawValue,
            nameResourceId = this.name.getStringResourceId(),
            workGroup = this.workGroup.rawValue
        )
    }

    /**
     * Matches by constant name, so every MuscleWorkGroup name needs a same-named
     * MuscleWorkGroupInfo constant, or valueOf throws IllegalArgumentException.
     */
    fun MuscleWorkGroup.toMuscleWorkGroupInfo(): MuscleWorkGroupInfo {
        return MuscleWorkGroupInfo.valueOf(this.name)
    }

    /**
     * A null name is sent as "" and a null favourite as false.
     */
    fun NewExercise.toUpdateCustomExercise() : UpdateCustomExerciseDto {
        // A present formula is converted with toDTO, and isGenericAthleteExercise passes through
        // unchanged, null included.
        return UpdateCustomExerciseDto(
            name = this.name ?: "",
            comments = this.comments,
            photo = this.imagePath,
            vitruveTags = this.vitruveTags,
            customTags = this.customTags,
            isFavourite = this.isFavourite ?: false,
            rom = this.rom,
            thresholdRM = this.thresholdRM,
            predominantWorkGroup = this.predominantWorkGroup,
            muscles = this.muscles,
            videoUrl = this.videoUrl,
            formula = this.formula?.toDTO(),
            isGenericAthleteExercise = this.isGenericAthleteExercise
        )
    }

    /**
     * Name, tags, muscles, work group and photo are not sent; the formula goes in as newFormula,
     * and replacingFormulas is always null.
     */
    fun NewExercise.toUpdateNoCustomExercise() : UpdateNoCustomExerciseDto {
        return UpdateNoCustomExerciseDto(
            comments = this.comments,
            isFavourite = this.isFavourite ?: false,
            rom = this.rom,
            thresholdRM = this.thresholdRM,
            videoUrl = this.videoUrl,
            newFormula = this.formula?.toDTO(),
            replacingFormulas = null
        )
    }
}
