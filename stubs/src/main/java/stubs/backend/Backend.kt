// Stand-in for the app's backend: the endpoints BackendServer serves and the data they work on,
// kept in memory (users, their exercises made from the catalogue, trainings with their sets and
// repetitions, devices). Wire forms follow the app's DTOs: "_id", {"_seconds", "_nanoseconds"}
// timestamps, errors as {"message": CODE} with the raw values of the app's ErrorMessage.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.UUID

class Backend(private val catalogue: JsonObject) {

    private val users = HashMap<String, JsonObject>()
    private val exercises = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val trainings = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val usersGivenCatalogue = HashSet<String>()
    private val devices = LinkedHashMap<String, JsonObject>()
    private val deviceRecords = HashMap<String, JsonObject>()

    fun routes() = listOf(
        Route("POST", "register", ::register),
        Route("GET", "users/me", ::me),
        Route("PUT", "users", ::updateUser),
        Route("POST", "migration/migrate", ::migrate),
        Route("DELETE", "users/me", ::deleteUser),

        Route("GET", "muscles") { requireUser(it); catalogue.arr("muscles")!! },
        Route("GET", "exerciseTemplates") { requireUser(it); catalogue.arr("templates")!! },
        Route("GET", "tags/vitruve", ::tags),
        Route("GET", "exercises/icons", ::icons),
        Route("GET", "exercisesCreatingThemIfNecessary") { exerciseList(it, withDeleted = false) },
        Route("GET", "allExercisesCreatingThemIfNecessary") { exerciseList(it, withDeleted = true) },
        Route("POST", "users/{userId}/customExercises", ::createCustomExercise),
        Route("POST", "users/{userId}/exercises", ::createExerciseFromTemplate),
        Route("POST", "users/{userId}/exercisesFromTemplate", ::downloadExercise),
        Route("GET", "exercises/{id}") { exerciseOut(it.uid, exercise(it)) },
        Route("PUT", "exercises/{id}", ::editExercise),
        Route("PUT", "vitruveExercises/{id}", ::updateExercise),
        Route("DELETE", "exercisesVitruveUser/{id}", ::deleteExercise),

        Route("GET", "trainingRecords", ::trainingList),
        Route("GET", "trainingRecords/{id}") { training(it).deepCopy() },
        Route("POST", "trainingRecords", ::createTraining),
        Route("DELETE", "userTrainings/{id}") { training(it); trainingsOf(it.uid).remove(it.params[0]); JsonObject() },
        Route("PUT", "trainingRecordSets/{id}", ::updateTrainingSets),
        Route("PUT", "saveTrainingDay/{id}", ::finishTraining),
        Route("GET", "exerciseRecord/{exerciseId}", ::exerciseRecord),
        Route("GET", "users/{userId}/exercise/{uniqueName}/lastThreeTrainings", ::lastThreeTrainings),
        Route("GET", "userTrainings/trainingDaySpreadsheet", ::spreadsheet),
        Route("POST", "userTrainings/deleteTrainingsForDay", ::deleteTrainingsForDay),

        Route("GET", "devices/uuid/{uuid}") { device(it.params[0]) },
        Route("POST", "devices", ::createDevice),
        Route("PUT", "devices/{id}/addRepetitions", ::addRepetitions),
        Route("POST", "devices/{id}/records", ::addRecords),
    )

    // USERS

    private fun register(request: Request): JsonElement {
        val body = request.json()
        val user = users[request.uid] ?: JsonObject()
        if (body.str("name") == null && user.str("name") == null) throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        for ((key, value) in body.entrySet()) {
            if (key in USER_FIELDS && !value.isJsonNull) user.add(key, userValue(key, value))
        }
        user.addProperty("_id", request.uid)
        user.addProperty("uid", request.uid)
        if (user.str("email") == null) user.addProperty("email", request.caller.email)
        val role = body.str("role") ?: user.obj("role")?.str("name") ?: "ATHLETE"
        user.add("role", JsonObject().apply { addProperty("name", role); addProperty("deleted", false) })
        user.addProperty("registered", true)
        user.addProperty("deleted", false)
        if (user.arr("organizations") == null) user.add("organizations", JsonArray())
        users[request.uid] = user
        return user
    }

    private fun me(request: Request): JsonElement {
        if (request.caller.email != null && !request.caller.emailVerified) throw ApiError(403, "ERROR_EMAIL_NOT_VALIDATED")
        return users[request.uid] ?: throw ApiError(404, "ERROR_USER_NOT_REGISTERED")
    }

    private fun updateUser(request: Request): JsonElement {
        val body = request.json()
        if (body.str("uid").let { it != null && it != request.uid }) {
            throw ApiError(403, "NOT_ENOUGH_PERMISSIONS_TO_UPDATE_OTHER_USER")
        }
        val user = requireUser(request)
        // Everything is checked before anything is written.
        val changes = body.entrySet().filter { it.key in USER_FIELDS }.map { (key, value) ->
            if (value.isJsonNull && key in MANDATORY_USER_FIELDS) throw ApiError(400, "ERROR_MANDATORY_FIELDS_CANNOT_BE_NULL")
            key to if (value.isJsonNull) value else userValue(key, value)
        }
        changes.forEach { (key, value) -> if (value.isJsonNull) user.remove(key) else user.add(key, value) }
        return user
    }

    private fun userValue(key: String, value: JsonElement): JsonElement = when (key) {
        "name" -> value.takeIf { it.isJsonPrimitive && it.asString.isNotBlank() }
            ?: throw ApiError(400, "ERROR_INVALID_NAME_LENGTH")
        "surname" -> value.takeIf { it.isJsonPrimitive && it.asString.isNotBlank() }
            ?: throw ApiError(400, "ERROR_INVALID_LAST_NAME_LENGTH")
        "height" -> value.takeIf { decimal(it)?.signum() == 1 } ?: throw ApiError(400, "ERROR_INVALID_HEIGHT_VALUE")
        "sports" -> value.takeIf { it.isJsonArray && it.asJsonArray.all { sport -> sport.isJsonPrimitive } }
            ?: throw ApiError(400, "ERROR_INVALID_FORMAT_OF_SPORTS_FIELD")
        "weights" -> value.takeIf {
            it.isJsonArray && it.asJsonArray.all { weight ->
                weight.isJsonObject && weight.asJsonObject.obj("timestamp")?.long("_seconds") != null &&
                    decimal(weight.asJsonObject.get("value")) != null
            }
        } ?: throw ApiError(400, "ERROR_INVALID_FORMAT_OF_WEIGHTS_FIELD")
        "birthDate" -> millis(value)?.let { timestamp(it) } ?: throw ApiError(400, "ERROR_INVALID_FORMAT_OF_birthDate_FIELD")
        else -> value
    }

    /** A user who has never been registered has nothing to migrate: the app then completes the registration. */
    private fun migrate(request: Request): JsonElement {
        val uid = request.json().str("uid") ?: throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        if (uid != request.uid) throw ApiError(403, "NOT_ENOUGH_PERMISSIONS")
        if (users[uid] == null) throw ApiError(404, "NO_DATA_IN_REALTIME_DB")
        return JsonObject()
    }

    private fun deleteUser(request: Request): JsonElement {
        requireUser(request)
        users.remove(request.uid)
        exercises.remove(request.uid)
        trainings.remove(request.uid)
        usersGivenCatalogue.remove(request.uid)
        return JsonObject()
    }

    private fun requireUser(request: Request): JsonObject =
        users[request.uid] ?: throw ApiError(404, "ERROR_USER_NOT_FOUND")

    /** The path's user must be the caller. */
    private fun requireSameUser(request: Request) {
        requireUser(request)
        if (request.params[0] != request.uid) throw ApiError(403, "NOT_ENOUGH_PERMISSIONS")
    }

    // EXERCISES

    private fun exercisesOf(uid: String) = exercises.getOrPut(uid) { LinkedHashMap() }

    private fun liveExercisesOf(uid: String) = exercisesOf(uid).values.filter { it.bool("deleted") != true }

    private fun exercise(request: Request): JsonObject {
        requireUser(request)
        return exercisesOf(request.uid)[request.params[0]] ?: throw ApiError(404, "EXERCISE_NOT_FOUND")
    }

    /** The catalogue's exercises are made for each user once, on the first listing. */
    private fun exerciseList(request: Request, withDeleted: Boolean): JsonElement {
        val role = requireUser(request).obj("role")?.str("name")
        if (role != null && role != "ATHLETE" && role != "COACH_ATHLETE") throw ApiError(403, "TRAGET_USER_MUST_BE_ATHLETE")
        if (usersGivenCatalogue.add(request.uid)) {
            catalogue.arr("exercises")!!.forEach { newExercise(request.uid, it.asJsonObject.deepCopy(), vitruve = true) }
        }
        val list = if (withDeleted) exercisesOf(request.uid).values else liveExercisesOf(request.uid)
        return JsonArray().apply { list.forEach { add(exerciseOut(request.uid, it)) } }
    }

    private fun newExercise(uid: String, exercise: JsonObject, vitruve: Boolean): JsonObject {
        val id = newId()
        exercise.addProperty("_id", id)
        // A custom exercise's unique name is its id; the app tells custom exercises apart by that.
        if (exercise.str("exerciseId") == null) exercise.addProperty("exerciseId", id)
        exercise.addProperty("owner", uid)
        exercise.addProperty("athlete", uid)
        exercise.addProperty("isVitruveExercise", vitruve)
        exercise.addProperty("deleted", false)
        listOf("formulas", "muscles", "vitruveTags", "customTags").forEach { if (exercise.arr(it) == null) exercise.add(it, JsonArray()) }
        if (exercise.bool("isFavourite") == null) exercise.addProperty("isFavourite", false)
        exercisesOf(uid)[id] = exercise
        return exercise
    }

    /** The exercise as sent: its records are the best values of its trainings (0 where none was measured). */
    private fun exerciseOut(uid: String, exercise: JsonObject): JsonObject {
        val out = exercise.deepCopy()
        val done = trainingsOf(uid).values.filter { it.str("exerciseId") == exercise.str("exerciseId") }
        if (done.isNotEmpty()) for (field in listOf("maxSpeedRecord", "avgSpeedRecord", "powerRecord")) {
            out.addProperty(field, done.mapNotNull { it.dec(field) }.maxOrNull() ?: BigDecimal.ZERO)
        }
        return out
    }

    private fun tags(request: Request): JsonElement {
        requireUser(request)
        val userTags = liveExercisesOf(request.uid).flatMap { strings(it.arr("customTags")) }.distinct()
        return JsonObject().apply {
            add("vitruveTags", catalogue.arr("vitruveTags"))
            add("userTags", JsonArray().apply { userTags.forEach { add(it) } })
        }
    }

    private fun icons(request: Request): JsonElement {
        requireUser(request)
        val icons = catalogue.arr("icons")!!.toList()
        val page = request.query["page"]?.toInt() ?: 0
        val limit = request.query["limit"]?.toInt() ?: icons.size
        return JsonArray().apply { icons.drop(page * limit).take(limit).forEach { add(it) } }
    }

    private fun createCustomExercise(request: Request): JsonElement {
        requireSameUser(request)
        val body = request.json()
        val name = body.str("name")?.trim()
        if (name.isNullOrEmpty() || body.arr("vitruveTags") == null || body.arr("customTags") == null || body.arr("muscles") == null) {
            throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        }
        if (liveExercisesOf(request.uid).count { it.bool("isVitruveExercise") == false } >= MAX_CUSTOM_EXERCISES) {
            throw ApiError(400, "ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED")
        }
        checkCustomTags(request.uid, body.arr("customTags"), exceptId = null)
        if (body.bool("isFavourite") == true) checkFavourites(request.uid, exceptId = null)
        val exercise = JsonObject()
        for (key in listOf("comments", "vitruveTags", "customTags", "isFavourite", "rom", "thresholdRM",
            "predominantWorkGroup", "muscles", "videoUrl", "isGenericAthleteExercise")) {
            body.opt(key)?.let { exercise.add(key, it) }
        }
        exercise.addProperty("name", name)
        body.opt("imagePath")?.let { exercise.add("photo", it) }
        exercise.add("formulas", JsonArray().apply { body.obj("formula")?.let { add(formula(it, favourite = true)) } })
        return exerciseOut(request.uid, newExercise(request.uid, exercise, vitruve = false))
    }

    private fun createExerciseFromTemplate(request: Request): JsonElement {
        requireSameUser(request)
        val body = request.json()
        val template = template(body.str("templateId") ?: throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS"))
        val existing = exercisesOf(request.uid).values.firstOrNull { it.str("exerciseId") == template.str("templateId") }
        if (body.bool("isFavourite") == true && existing?.bool("isFavourite") != true) checkFavourites(request.uid, existing?.str("_id"))
        val exercise = fromTemplate(request.uid, template)
        for (key in listOf("comments", "isFavourite", "rom", "thresholdRM", "videoUrl")) body.opt(key)?.let { exercise.add(key, it) }
        body.obj("formula")?.let { addFavouriteFormula(exercise, it) }
        return exerciseOut(request.uid, exercise)
    }

    private fun downloadExercise(request: Request): JsonElement {
        requireSameUser(request)
        val id = request.form()["templateFirebaseId"] ?: throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        fromTemplate(request.uid, template(id))
        return JsonObject()
    }

    private fun template(id: String): JsonObject =
        catalogue.arr("templates")!!.map { it.asJsonObject }.firstOrNull { it.str("_id") == id || it.str("templateId") == id }
            ?: throw ApiError(404, "EXERCISE_NOT_FOUND")

    /** The user's exercise made from the template, brought back if deleted, or a new one. */
    private fun fromTemplate(uid: String, template: JsonObject): JsonObject {
        exercisesOf(uid).values.firstOrNull { it.str("exerciseId") == template.str("templateId") }?.let {
            it.addProperty("deleted", false)
            return it
        }
        val exercise = JsonObject()
        exercise.add("exerciseId", template.get("templateId"))
        exercise.add("name", template.get("name"))
        val copies = mapOf("photo" to "imagePath", "vitruveTags" to "tags", "predominantWorkGroup" to "predominantWorkGroup",
            "muscles" to "muscles", "videoUrl" to "videoUrl", "mainMetric" to "mainMetric", "secondaryMetrics" to "secondaryMetrics")
        copies.forEach { (key, templateKey) -> template.opt(templateKey)?.let { exercise.add(key, it.deepCopy()) } }
        exercise.add("formulas", JsonArray().apply { template.obj("formula")?.let { add(formula(it, favourite = true)) } })
        return newExercise(uid, exercise, vitruve = true)
    }

    /** PUT exercises/{id}: a custom exercise takes the whole body; any other only its per-user settings. */
    private fun editExercise(request: Request): JsonElement {
        val exercise = exercise(request)
        val body = request.json()
        if (body.size() == 0) throw ApiError(400, "ERROR_EXERCISE_DATA_IS_NULL")
        val custom = exercise.bool("isVitruveExercise") == false
        if (custom && body.str("name").isNullOrBlank()) throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        val keys = if (custom) listOf("name", "comments", "photo", "vitruveTags", "customTags", "isFavourite", "rom", "thresholdRM",
            "predominantWorkGroup", "muscles", "videoUrl", "isGenericAthleteExercise")
        else listOf("comments", "isFavourite", "rom", "thresholdRM", "videoUrl")
        applyExerciseFields(request.uid, exercise, body, keys)
        // "formulas" replaces the equations and "formula" adds one; a null one leaves them as they are.
        body.arr("formulas")?.let { exercise.add("formulas", formulas(it)) }
        body.obj("formula")?.let { addFavouriteFormula(exercise, it) }
        return exerciseOut(request.uid, exercise)
    }

    /** PUT vitruveExercises/{id}: the fields the map holds. */
    private fun updateExercise(request: Request): JsonElement {
        val exercise = exercise(request)
        val body = request.json()
        if (body.keySet().none { it in UPDATABLE_EXERCISE_FIELDS }) throw ApiError(400, "ERROR_EXERCISE_DATA_IS_NULL")
        applyExerciseFields(request.uid, exercise, body, UPDATABLE_EXERCISE_FIELDS)
        return exerciseOut(request.uid, exercise)
    }

    private fun applyExerciseFields(uid: String, exercise: JsonObject, body: JsonObject, keys: List<String>) {
        val id = exercise.str("_id")
        if (body.bool("isFavourite") == true && exercise.bool("isFavourite") != true) checkFavourites(uid, id)
        if ("customTags" in keys) body.arr("customTags")?.let { checkCustomTags(uid, it, id) }
        for (key in keys.filter { body.has(it) }) {
            val value = body.get(key)
            when {
                value.isJsonNull -> exercise.remove(key)
                key == "name" -> exercise.addProperty(key, value.asString.trim())
                key == "formulas" -> exercise.add(key, formulas(value.asJsonArray))
                else -> exercise.add(key, value)
            }
        }
    }

    private fun deleteExercise(request: Request): JsonElement {
        val exercise = exercise(request)
        if (request.query["hardDelete"] == "true") exercisesOf(request.uid).remove(request.params[0])
        else exercise.addProperty("deleted", true)
        return JsonObject()
    }

    private fun checkFavourites(uid: String, exceptId: String?) {
        val favourites = liveExercisesOf(uid).count { it.bool("isFavourite") == true && it.str("_id") != exceptId }
        if (favourites >= MAX_FAVOURITES) throw ApiError(400, "MAX_FAVOURITES_REACHED")
    }

    private fun checkCustomTags(uid: String, tags: JsonArray?, exceptId: String?) {
        val all = liveExercisesOf(uid).filter { it.str("_id") != exceptId }.flatMap { strings(it.arr("customTags")) } + strings(tags)
        if (all.distinct().size > MAX_CUSTOM_TAGS) throw ApiError(400, "ERROR_TOTAL_NUMBER_OF_TAGS_EXCEEDS_THE_MAXIMUM_ALLOWED")
    }

    /** A formula as the app reads it back: named, with r² (0 when none was given), date and flags. */
    private fun formula(given: JsonObject, favourite: Boolean?): JsonObject {
        if (listOf("a", "b", "c").any { given.dec(it) == null }) throw ApiError(400, "ERROR_INVALID_FORMAT_OF_FIELD")
        val formula = given.deepCopy()
        if (formula.str("name") == null) formula.addProperty("name", newId())
        if (formula.dec("r2") == null) formula.addProperty("r2", 0)
        if (favourite != null || formula.bool("isFavourite") == null) formula.addProperty("isFavourite", favourite == true)
        if (formula.obj("date") == null) formula.add("date", timestamp(System.currentTimeMillis()))
        if (formula.bool("createdWithVBTCam") == null) formula.addProperty("createdWithVBTCam", false)
        return formula
    }

    /** A replacing list of formulas; when none is the favourite, the last one becomes it. */
    private fun formulas(given: JsonArray): JsonArray {
        val list = given.map { formula(it.asJsonObject, favourite = null) }
        if (list.none { it.bool("isFavourite") == true }) list.lastOrNull()?.addProperty("isFavourite", true)
        return JsonArray().apply { list.forEach { add(it) } }
    }

    /** A new equation becomes the favourite one, unless it is the favourite one already. */
    private fun addFavouriteFormula(exercise: JsonObject, given: JsonObject) {
        val formulas = exercise.arr("formulas") ?: JsonArray().also { exercise.add("formulas", it) }
        val current = formulas.map { it.asJsonObject }.firstOrNull { it.bool("isFavourite") == true }
        if (current != null && listOf("a", "b", "c").all { current.dec(it)?.compareTo(given.dec(it)) == 0 }) return
        formulas.forEach { it.asJsonObject.addProperty("isFavourite", false) }
        formulas.add(formula(given, favourite = true))
    }

    // TRAININGS

    private fun trainingsOf(uid: String) = trainings.getOrPut(uid) { LinkedHashMap() }

    private fun training(request: Request): JsonObject {
        requireUser(request)
        return trainingsOf(request.uid)[request.params[0]] ?: throw ApiError(404, "TRAINING_NOT_FOUND")
    }

    private fun createTraining(request: Request): JsonElement {
        requireUser(request)
        val body = request.json()
        if (body.obj("startDate") == null || body.str("exercise") == null || body.str("exerciseId") == null ||
            body.arr("series") == null || body.dec("maxWeightRecord") == null
        ) throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        if (exercisesOf(request.uid)[body.str("exercise")] == null) throw ApiError(404, "EXERCISE_NOT_FOUND")
        val training = body.deepCopy()
        val id = newId()
        training.addProperty("_id", id)
        training.addProperty("deleted", false)
        training.add("series", sets(body.arr("series")!!))
        trainingsOf(request.uid)[id] = training
        return training.deepCopy()
    }

    /**
     * Sets as kept: a repetition's mean propulsive and mean velocities under "mpv_2" and "avgSpeed_2",
     * where new trainings send them; edited sets send them under "mpv" and "avgSpeed".
     */
    private fun sets(given: JsonArray): JsonArray = JsonArray().apply {
        given.forEach { element ->
            val set = element.asJsonObject.deepCopy()
            set.arr("repetitions")?.forEach { repetition ->
                val fields = repetition.asJsonObject
                for ((legacy, kept) in listOf("mpv" to "mpv_2", "avgSpeed" to "avgSpeed_2")) {
                    val value = fields.remove(legacy)
                    if (fields.opt(kept) == null && value != null && !value.isJsonNull) fields.add(kept, value)
                }
            }
            add(set)
        }
    }

    private fun trainingList(request: Request): JsonElement {
        requireUser(request)
        val query = request.query
        val from = query["from"]?.toLong() ?: Long.MIN_VALUE
        val to = query["to"]?.toLong() ?: Long.MAX_VALUE
        var list = trainingsOf(request.uid).values
            .filter { (query["exerciseId"] == null || it.str("exerciseId") == query["exerciseId"]) && start(it) in from..to }
            .sortedBy { start(it) }
        if (query["descending"] == "true") list = list.reversed()
        val page = query["page"]?.toInt()
        val limit = query["limit"]?.toInt()
        if (page != null && limit != null) list = list.drop(page * limit).take(limit)
        // In a list, "series" names the training's sets instead of holding them.
        return JsonArray().apply {
            list.forEach { training -> add(training.deepCopy().apply { addProperty("series", training.str("_id")) }) }
        }
    }

    private fun updateTrainingSets(request: Request): JsonElement {
        val training = training(request)
        val body = request.json()
        val sets = body.arr("trainingSets") ?: throw ApiError(400, "ERROR_INVALID_FORMAT_OF_FIELD")
        for (field in RECORD_FIELDS.filter { body.has(it) }) {
            if (body.get(field).isJsonNull) training.remove(field) else training.add(field, body.get(field))
        }
        training.add("series", sets(sets))
        return JsonObject()
    }

    /** Closes a training left open: it ends at its last set. */
    private fun finishTraining(request: Request): JsonElement {
        val training = training(request)
        if (training.obj("endDate") == null) {
            val last = (setsOf(training).mapNotNull { it.obj("timestamp")?.long("_seconds") } + start(training)).max()
            training.add("endDate", timestamp(last * 1000))
        }
        return JsonObject()
    }

    private fun exerciseRecord(request: Request): JsonElement {
        requireUser(request)
        val field = request.query["recordField"]
        if (field !in RECORD_FIELDS) throw ApiError(400, "ERROR_INVALID_FORMAT")
        val id = request.params[0]
        val mine = exercisesOf(request.uid)
        val uniqueName = mine[id]?.str("exerciseId") ?: id.takeIf { mine.values.any { it.str("exerciseId") == id } }
            ?: throw ApiError(404, "EXERCISE_NOT_FOUND")
        val best = trainingsOf(request.uid).values.filter { it.str("exerciseId") == uniqueName }.mapNotNull { it.dec(field!!) }.maxOrNull()
        return JsonObject().apply { addProperty("record", best) }
    }

    /** The concentric repetition of highest mean propulsive velocity at that weight, in each of the last three trainings that lifted it. */
    private fun lastThreeTrainings(request: Request): JsonElement {
        requireSameUser(request)
        val weight = request.query["weight"]?.toBigDecimalOrNull() ?: throw ApiError(400, "ERROR_INVALID_FORMAT")
        val best = trainingsOf(request.uid).values
            .filter { it.str("exerciseId") == request.params[1] }
            .sortedByDescending { start(it) }
            .mapNotNull { training ->
                setsOf(training).filter { it.dec("weight")?.compareTo(weight) == 0 }
                    .flatMap { repetitionsOf(it) }
                    .filter { it.str("type") != "E" }
                    .maxByOrNull { meanPropulsiveVelocity(it) ?: BigDecimal.valueOf(-1) }
            }
            .take(3)
        return JsonArray().apply {
            best.forEach { add(it.deepCopy().apply { addProperty("mpv", meanPropulsiveVelocity(it)) }) }
        }
    }

    /** The day's sets as CSV, one row per repetition; weights in kg or lb, lengths in cm or ft, velocities in m/s. */
    private fun spreadsheet(request: Request): JsonElement {
        requireUser(request)
        val query = request.query
        val day = query["dayTimestampInSecondsMilliseconds"]?.toLong()
        val uniqueName = query["exerciseUniqueName"]
        val units = query["units"]
        if (day == null || uniqueName == null || units == null) throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        val forcedMetric = query["forcedMainVelocityMetric"]
        if (units !in listOf("SI", "IMPERIAL") || (forcedMetric != null && forcedMetric !in listOf("MPV", "MV"))) {
            throw ApiError(400, "ERROR_INVALID_FORMAT")
        }
        val onlyConcentric = query["onlyConcentric"] == "true"
        val imperial = units == "IMPERIAL"
        val dayTrainings = trainingsOf(request.uid).values
            .filter { it.str("exerciseId") == uniqueName && sameDay(trainingDay(it), day) }
            .sortedBy { start(it) }
        if (dayTrainings.isEmpty()) throw ApiError(404, "ERROR_NO_TRAININGS_TO_EXPORT")

        fun metricOf(training: JsonObject) = forcedMetric ?: training.str("mainVelocityMetric") ?: "MPV"
        val metric = dayTrainings.map { metricOf(it) }.distinct().singleOrNull() ?: "MPV/MV"
        val weightUnit = if (imperial) "lb" else "kg"
        val lengthUnit = if (imperial) "ft" else "cm"
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val csv = StringBuilder("Time,Training,Set,Weight ($weightUnit),Repetition,Phase,$metric (m/s),Peak velocity (m/s)," +
            "ROM ($lengthUnit),1RM ($weightUnit)\n")
        dayTrainings.forEachIndexed { trainingIndex, training ->
            setsOf(training).forEachIndexed { setIndex, set ->
                repetitionsOf(set).filter { !onlyConcentric || it.str("type") != "E" }.forEachIndexed { repetitionIndex, repetition ->
                    val seconds = repetition.obj("timestamp")?.long("_seconds") ?: set.obj("timestamp")?.long("_seconds") ?: start(training)
                    val velocity = if (metricOf(training) == "MV") repetition.dec("avgSpeed_2") ?: repetition.dec("mpv")
                    else meanPropulsiveVelocity(repetition)
                    csv.append(listOf(
                        time.format(Date(seconds * 1000)), trainingIndex + 1, setIndex + 1,
                        number(set.dec("weight")?.let { if (imperial) it * POUNDS_PER_KILOGRAM else it }),
                        repetitionIndex + 1, if (repetition.str("type") == "E") "Eccentric" else "Concentric",
                        number(velocity), number(repetition.dec("maxSpeed")),
                        number(repetition.dec("rom")?.let { if (imperial) it.divide(CENTIMETERS_PER_FOOT, 10, RoundingMode.HALF_UP) else it }),
                        number(repetition.dec("rm")?.let { if (imperial) it * POUNDS_PER_KILOGRAM else it }),
                    ).joinToString(",")).append('\n')
                }
            }
        }
        return JsonObject().apply { addProperty("spreadsheetContent", csv.toString()) }
    }

    private fun deleteTrainingsForDay(request: Request): JsonElement {
        requireUser(request)
        val body = request.json()
        val day = body.long("dayTimestampInSeconds")
        val uniqueName = body.str("exerciseId")
        val onlyUnfinished = body.bool("onlyUnfinished")
        if (day == null || uniqueName == null || onlyUnfinished == null) throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        trainingsOf(request.uid).values.removeIf {
            it.str("exerciseId") == uniqueName && sameDay(trainingDay(it), day * 1000) && (!onlyUnfinished || it.obj("endDate") == null)
        }
        return JsonObject()
    }

    private fun start(training: JsonObject) = training.obj("startDate")?.long("_seconds") ?: 0

    /** A training's day is that of its end, or of its start while it is open, as the app shows it. */
    private fun trainingDay(training: JsonObject) = ((training.obj("endDate") ?: training.obj("startDate"))?.long("_seconds") ?: 0) * 1000

    private fun sameDay(millis: Long, otherMillis: Long): Boolean {
        val zone = ZoneId.systemDefault()
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate() == Instant.ofEpochMilli(otherMillis).atZone(zone).toLocalDate()
    }

    private fun setsOf(training: JsonObject) = training.arr("series")?.map { it.asJsonObject }.orEmpty()

    private fun repetitionsOf(set: JsonObject) = set.arr("repetitions")?.map { it.asJsonObject }.orEmpty()

    private fun meanPropulsiveVelocity(repetition: JsonObject) =
        repetition.dec("mpv_2") ?: repetition.dec("avgSpeed") ?: repetition.dec("mpv")

    private fun number(value: BigDecimal?) =
        value?.setScale(3, RoundingMode.HALF_UP)?.stripTrailingZeros()?.toPlainString().orEmpty()

    // DEVICES

    private fun device(uuid: String): JsonObject =
        devices.values.firstOrNull { it.str("uuid") == uuid && it.bool("deleted") != true } ?: throw ApiError(404, "DEVICE_NOT_FOUND")

    private fun deviceById(request: Request): JsonObject =
        devices[request.params[0]] ?: throw ApiError(404, "DEVICE_NOT_FOUND")

    private fun createDevice(request: Request): JsonElement {
        val body = request.json()
        val uuid = body.str("uuid") ?: throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        if (devices.values.any { it.str("uuid") == uuid && it.bool("deleted") != true }) {
            throw ApiError(409, "ALREADY_EXISTS_DEVICE_WITH_SAME_UUID")
        }
        val device = body.deepCopy()
        val id = newId()
        device.addProperty("_id", id)
        val deviceUsers = device.arr("users") ?: JsonArray()
        if (request.uid !in strings(deviceUsers)) deviceUsers.add(request.uid)
        device.add("users", deviceUsers)
        if (device.arr("organizations") == null) device.add("organizations", JsonArray())
        if (device.str("type") == null) device.addProperty("type", "BLUETOOTH")
        device.addProperty("deleted", false)
        if (device.dec("repetitions") == null) device.addProperty("repetitions", 0)
        devices[id] = device
        return device
    }

    private fun addRepetitions(request: Request): JsonElement {
        val device = deviceById(request)
        val repetitions = request.json().long("repetitions") ?: throw ApiError(400, "ERROR_MISSING_MANDATORY_FIELDS")
        device.addProperty("repetitions", (device.long("repetitions") ?: 0) + repetitions)
        return device
    }

    /** Keeps the device's location, user and training records; a user who recorded becomes one of its users. */
    private fun addRecords(request: Request): JsonElement {
        val device = deviceById(request)
        val body = request.json()
        val records = deviceRecords.getOrPut(device.str("_id")!!) { JsonObject() }
        for (kind in listOf("locations", "userRecords", "trainingRecords")) {
            val kept = records.arr(kind) ?: JsonArray().also { records.add(kind, it) }
            body.arr(kind)?.let { kept.addAll(it) }
        }
        val deviceUsers = device.arr("users") ?: JsonArray().also { device.add("users", it) }
        body.arr("userRecords")?.mapNotNull { it.asJsonObject.str("user") }?.distinct()?.forEach {
            if (it !in strings(deviceUsers)) deviceUsers.add(it)
        }
        return device
    }

    companion object {
        // The app's own limits (presentation/utils/TrainingConstants.kt).
        const val MAX_FAVOURITES = 15
        const val MAX_CUSTOM_EXERCISES = 20
        const val MAX_CUSTOM_TAGS = 15

        val USER_FIELDS = setOf("name", "surname", "gender", "height", "birthDate", "email", "sports", "weights", "photo",
            "measuresUnit", "profileType", "type", "mainVelocityMetric")
        val MANDATORY_USER_FIELDS = setOf("name", "gender", "height", "email", "sports", "weights", "measuresUnit", "profileType")
        val UPDATABLE_EXERCISE_FIELDS = listOf("name", "photo", "formulas", "rom", "thresholdRM", "predominantWorkGroup", "muscles",
            "vitruveTags", "customTags", "mainVariable", "isFavourite", "videoUrl", "vbtCamRom", "comments", "mainMetric",
            "secondaryMetrics")
        val RECORD_FIELDS = listOf("maxSpeedRecord", "powerRecord", "avgSpeedRecord", "maxWeightRecord", "peakForceRecord",
            "peakPowerRecord", "maxRm")
        val POUNDS_PER_KILOGRAM = BigDecimal("2.2046226218")
        val CENTIMETERS_PER_FOOT = BigDecimal("30.48")

        fun newId() = UUID.randomUUID().toString().replace("-", "").take(20)

        fun timestamp(millis: Long) = JsonObject().apply {
            addProperty("_seconds", Math.floorDiv(millis, 1000L))
            addProperty("_nanoseconds", Math.floorMod(millis, 1000L) * 1_000_000)
        }

        /** A date as the app may send it: a timestamp object, epoch milliseconds, or Gson's text form of a Date. */
        fun millis(value: JsonElement): Long? = when {
            value.isJsonObject -> value.asJsonObject.long("_seconds")?.let { it * 1000 }
            value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> value.asLong
            else -> runCatching { Gson().fromJson(value, Date::class.java)?.time }.getOrNull()
        }
    }
}

// JSON reading helpers: a missing key and a JSON null both read as null.

fun JsonObject.opt(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }

fun JsonObject.str(key: String): String? = opt(key)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.long(key: String): Long? = decimal(opt(key))?.toLong()

fun JsonObject.dec(key: String): BigDecimal? = decimal(opt(key))

fun JsonObject.bool(key: String): Boolean? = opt(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

fun JsonObject.obj(key: String): JsonObject? = opt(key)?.takeIf { it.isJsonObject }?.asJsonObject

fun JsonObject.arr(key: String): JsonArray? = opt(key)?.takeIf { it.isJsonArray }?.asJsonArray

fun decimal(value: JsonElement?): BigDecimal? =
    value?.takeIf { it.isJsonPrimitive && !it.asJsonPrimitive.isBoolean }?.let { runCatching { it.asBigDecimal }.getOrNull() }

fun strings(array: JsonArray?): List<String> = array?.filter { it.isJsonPrimitive }?.map { it.asString }.orEmpty()

