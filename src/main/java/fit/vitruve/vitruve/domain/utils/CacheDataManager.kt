/*
 * Keeps per-user exercise lists, exercise templates, muscles, icons and one cached user in memory,
 * backed by JSON files in the app's cache directory. Each getter looks in memory first. On a miss
 * it parses its file, copies a non-empty result into memory and returns null when both sources are
 * empty. Each setter or update changes the in-memory copy and then rewrites that category's whole
 * file, so one file holds the entries of every user. Files expire by age when read: 48 hours for
 * the all-exercises history and 24 hours for the rest, while in-memory copies never expire. I/O
 * and parse errors are logged, sent to Crashlytics and treated as a cache miss.
 */
package fit.vitruve.vitruve.domain.utils

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.ExerciseTemplate
import fit.vitruve.vitruve.domain.models.user.User
import fit.vitruve.vitruve.presentation.models.ExerciseIcon
import fit.vitruve.vitruve.presentation.utils.GlobalApplication
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.lang.reflect.Type
import java.util.Date
import okhttp3.internal.toImmutableList
import okhttp3.internal.toImmutableMap

class CacheDataManager(private val gson: Gson) {

    /**
     * Keyed by user id. The setters never store an empty list and the getters treat an empty list
     * as absent, so a stored value is always non-empty.
     */
    private val cachedValidExercisesForUser = mutableMapOf<String, List<Exercise>>()
    private val cachedAllExercisesForUser = mutableMapOf<String, List<Exercise>>()
    private val cachedValidExercisesTemplatesForUser = mutableMapOf<String, List<ExerciseTemplate>>()
    /**
     * Muscles and icons are not keyed by user. When served from memory, callers receive this list
     * object itself, so a later setMuscles clear and refill also changes lists already handed out.
     */
    private val cachedMuscles = mutableListOf<ExerciseMuscle>()
    private val cachedIcons = mutableListOf<ExerciseIcon>()

    /**
     * Returns null rather than an empty list on a miss. A memory miss parses all of
     * cachedExercises.json. For example, if the file holds lists for users "a" and "b" and "a" is
     * requested, only "a" is copied into memory.
     */
    fun validExercisesForUser(userId: String): List<Exercise>? {

        val validExercises = cachedValidExercisesForUser[userId]
        if (!validExercises.isNullOrEmpty()) {

            return validExercises

        } else {

            val diskExercises = retrieveCachedTrainingExercisesFromDisk()[userId]
            if (!diskExercises.isNullOrEmpty()) {
                cachedValidExercisesForUser[userId] = diskExercises
                return diskExercises
            }
        }

        return null

    }

    /**
     * An empty list is ignored, so an earlier non-empty list stays cached and cannot be cleared
     * this way. Otherwise the map for every user is written out, which also restarts the 24-hour
     * age of every user's entry on disk.
     */
    fun setValidExercisesForUserIfNotEmpty(userId: String, exercises: List<Exercise>) {
        if (exercises.isNotEmpty()) {
            cachedValidExercisesForUser[userId] = exercises

            saveCachedTrainingExercisesToDisk()
        }
    }

    /**
     * Same memory-then-disk lookup as validExercisesForUser, but against the history file, whose
     * age limit is 48 hours.
     */
    fun allExercisesForUser(userId: String): List<Exercise>? {

        val allExercises = cachedAllExercisesForUser[userId]
        if (!allExercises.isNullOrEmpty()) {

            return allExercises

        } else {

            val diskExercises = retrieveCachedTrainingHistoryExercisesFromDisk()[userId]
            if (!diskExercises.isNullOrEmpty()) {
                cachedAllExercisesForUser[userId] = diskExercises
                return diskExercises
            }
        }

        return null

    }

    /**
     * Same rules as setValidExercisesForUserIfNotEmpty, writing to the history file instead.
     */
    fun setAllExercisesForUserIfNotEmpty(userId: String, exercises: List<Exercise>) {
        if (exercises.isNotEmpty()) {
            cachedAllExercisesForUser[userId] = exercises
            saveCachedTrainingHistoryExercisesToDisk()
        }
    }

    /**
     * Applies the change to both the valid and the all-exercises caches. Each side does nothing if
     * that user has no list there or the exercise id is absent from it.
     */
    fun updateExercise(userId: String, updatedExercise: Exercise) {
        updateValidExercise(userId, updatedExercise)
        updateExerciseForAllExercisesMap(userId, updatedExercise)
    }

    /**
     * Memory wins over disk. A list found only on disk is copied into memory with the change
     * applied. indexOfFirst serves only as a presence check, and map replaces every element with a
     * matching id, so two entries with id 7 would both become updatedExercise. The file is
     * rewritten only when something matched.
     */
    private fun updateValidExercise(userId: String, updatedExercise: Exercise) {
        val validExercises = cachedValidExercisesForUser[userId]
            ?: retrieveCachedTrainingExercisesFromDisk()[userId]
            ?: return

        val indexToDelete = validExercises.indexOfFirst { it.id == updatedExercise.id }
        if (indexToDelete < 0)
            return

        cachedValidExercisesForUser[userId] = validExercises.map { if (it.id == updatedExercise.id) updatedExercise else it }
        saveCachedTrainingExercisesToDisk()
    }

    /**
     * Same steps as updateValidExercise, applied to the all-exercises map and the history file.
     */
    private fun updateExerciseForAllExercisesMap(userId: String, updatedExercise: Exercise) {
        val allExercises = cachedAllExercisesForUser[userId]
            ?: retrieveCachedTrainingHistoryExercisesFromDisk()[userId]
            ?: return

        val indexToDelete = allExercises.indexOfFirst { it.id == updatedExercise.id }
        if (indexToDelete < 0)
            return

        cachedAllExercisesForUser[userId] = allExercises.map { if (it.id == updatedExercise.id) updatedExercise else it }
        saveCachedTrainingHistoryExercisesToDisk()
    }

    /**
     * Same pattern as validExercisesForUser, for templates held in cachedExercisesTemplates.json
     * with a 24-hour limit.
     */
    fun validExercisesTemplatesForUser(userId: String): List<ExerciseTemplate>? {

        val validExercisesTemplates = cachedValidExercisesTemplatesForUser[userId]

        if (!validExercisesTemplates.isNullOrEmpty()) {
            return validExercisesTemplates
        } else {

            val diskTemplates = retrieveCachedExercisesTemplatesFromDisk()[userId]
            if (!diskTemplates.isNullOrEmpty()) {
                cachedValidExercisesTemplatesForUser[userId] = diskTemplates
                return diskTemplates
            }
        }

        return null

    }

    /**
     * An empty list is ignored. Otherwise the template map for all users is rewritten.
     */
    fun setValidExercisesTemplatesForUserIfNotEmpty(userId: String, exercises: List<ExerciseTemplate>) {
        if (exercises.isNotEmpty()) {
            cachedValidExercisesTemplatesForUser[userId] = exercises
            saveCachedExercisesTemplatesToDisk()
        }
    }

    /**
     * When loaded from disk, the caller gets the parsed list while memory keeps a copy of its
     * elements. Later calls return the in-memory list.
     */
    fun muscles(): List<ExerciseMuscle>? {

        if (cachedMuscles.isNotEmpty()) {
            return cachedMuscles
        } else {

            val diskMuscles = retrieveCachedExercisesMusclesFromDisk()
            if (diskMuscles.isNotEmpty()) {
                cachedMuscles.addAll(diskMuscles)
                return diskMuscles
            }

        }

        return null

    }

    /**
     * Replaces rather than merges: the old muscles are cleared before the new ones are added and
     * the file rewritten. An empty argument leaves both memory and file unchanged.
     */
    fun setMuscles(muscles: List<ExerciseMuscle>) {
        if (muscles.isNotEmpty()) {
            cachedMuscles.clear()
            cachedMuscles.addAll(muscles)
            saveCachedMusclesToDisk()
        }
    }

    /**
     * Same memory-then-disk behaviour as muscles(), for cachedIcons.json.
     */
    fun icons(): List<ExerciseIcon>? {

        if (cachedIcons.isNotEmpty()) {

            return cachedIcons

        } else {

            val diskIcons = retrieveIconsExercisesFromDisk()
            if (diskIcons.isNotEmpty()) {

                cachedIcons.addAll(diskIcons)
                return diskIcons
            }

        }

        return null

    }

    /**
     * Replace-not-merge like setMuscles. An empty list keeps the current icons.
     */
    fun setIcons(icons: List<ExerciseIcon>) {
        if (icons.isNotEmpty()) {
            cachedIcons.clear()
            cachedIcons.addAll(icons)
            saveCachedIconsToDisk()
        }
    }

    /**
     * The user file holds a single uid/user pair. Asking with a different uid deletes the file and
     * returns null. So a user stored for "x" is lost once "y" is requested, and a later call for
     * "x" also returns null.
     */
    fun userFromDiskFor(uid: String): User? {

        val eventualCachedUser = readCachedUser() ?: return null

        return if (eventualCachedUser.first == uid) {
            eventualCachedUser.second
        } else {
            writeCachedUser(null)
            null
        }

    }

    /**
     * Overwrites any user stored for another uid, since only one pair is kept on disk. Nothing
     * about the user is held in memory.
     */
    fun setUserFromDiskFor(uid: String, user: User) {
        writeCachedUser(Pair(uid, user))

    }

    fun removeUserFromDisk() {
        writeCachedUser(null)
    }

    /**
     * Deletes only the two exercise files. The in-memory exercise maps, templates, muscles and
     * icons stay, so the getters keep returning in-memory lists for as long as this instance
     * lives.
     */
    fun removeExercisesFromDisk() {
        writeCachedTrainingExercises(null)
        writeCachedTrainingHistoryExercises(null)
    }

    /**
     * Covers the user file and both exercise files. The templates, muscles and icons files are
     * left to expire by age.
     */
    fun cleanAllDataFromDisk() {
        removeUserFromDisk()
        removeExercisesFromDisk()
    }

    /**
     * Writes the entries of every user, not only the one just changed.
     */
    private fun saveCachedTrainingExercisesToDisk() {
        writeCachedTrainingExercises(cachedValidExercisesForUser.toImmutableMap())
    }

    private fun saveCachedTrainingHistoryExercisesToDisk() {
        writeCachedTrainingHistoryExercises(cachedAllExercisesForUser.toImmutableMap())
    }

    private fun saveCachedExercisesTemplatesToDisk() {
        writeCachedExercisesTemplates(cachedValidExercisesTemplatesForUser.toImmutableMap())
    }

    private fun saveCachedMusclesToDisk() {
        writeCachedMuscles(cachedMuscles.toImmutableList())
    }

    private fun saveCachedIconsToDisk() {
        writeCachedIcons(cachedIcons.toImmutableList())
    }

    /**
     * A missing, expired or unreadable file all give an empty map, which callers treat as a miss.
     */
    private fun retrieveCachedTrainingExercisesFromDisk(): Map<String, List<Exercise>> {

        val cachedString = readCachedTrainingExercises()

        return cachedString ?: emptyMap()
    }

    private fun retrieveCachedTrainingHistoryExercisesFromDisk(): Map<String, List<Exercise>> {
        val cachedString = readCachedTrainingHistoryExercises()

        return cachedString ?: emptyMap()

    }

    private fun retrieveCachedExercisesTemplatesFromDisk(): Map<String, List<ExerciseTemplate>> {
        val cachedString = readCachedExercisesTemplates()

        return cachedString ?: emptyMap()

    }

    private fun retrieveCachedExercisesMusclesFromDisk(): List<ExerciseMuscle> {
        val cachedString = readCachedMuscles()

        return cachedString ?: emptyList()

    }

    private fun retrieveIconsExercisesFromDisk(): List<ExerciseIcon> {
        val cachedString = readCachedIcons()

        return cachedString ?: emptyList()

    }

    /**
     * Returns null when the file is missing, older than a day, or fails to read or parse. An
     * expired file is deleted on the way.
     */
    private fun readCachedTrainingExercises(): Map<String, List<Exercise>>? {
        return try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedExercises.json")
            if (!file.exists()) {
                return null
            }
            // 1000 * 60 * 60 * 24 = 86,400,000 ms. A file last written 25 hours ago is 90,000,000
            // ms old, so it is deleted and null is returned. The age counts from the last write,
            // because reads do not touch the timestamp.
            val now = Date()
            val lastModified: Date = Date(file.lastModified())
            // if file older than 24 hours remove it
            if (now.time - lastModified.time > 1000 * 60 * 60 * 24) {
                file.delete()
                return null
            }
            var line = String.empty
            val stringBuilder = StringBuilder()
            val bufferedReader = BufferedReader(FileReader(file))
            // readLine returns null at end of file. also stores each non-null line in line before
            // the comparison.
            while (bufferedReader.readLine()?.also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }
            bufferedReader.close()
            // The anonymous TypeToken subclass keeps the generic Map<String, List<Exercise>> type
            // at runtime, so Gson builds Exercise objects instead of plain maps.
            val type: Type = object : TypeToken<Map<String?, List<Exercise?>?>?>() {}.type
            // Parses line, which is the last line the loop read, so the stored JSON must fit on
            // one line.
            val cached: Map<String, List<Exercise>> = gson.fromJson(line, type)
            cached
        } catch (throwable: Throwable) {
            Log.e(TAG, throwable.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(throwable)
            null
        }
    }

    /**
     * The old file is deleted first, so a null value means remove. If the write then fails, the
     * old file is already gone and the next read is a miss, while memory still holds the data.
     */
    private fun writeCachedTrainingExercises(value: Map<String, List<Exercise>>?) {
        try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedExercises.json")
            if (file.exists()) {
                file.delete()
            }
            if (value == null) {
                return
            }
            val json: String? = gson.toJson(value)
            val fileWriter = FileWriter(file)
            fileWriter.write(json)
            fileWriter.close()
        } catch (t: Throwable) {
            Log.e(TAG, t.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(t)
        }
    }


    /**
     * Same read rules as readCachedTrainingExercises, with a 24-hour limit, parsed as Map<String,
     * List<ExerciseTemplate>>.
     */
    private fun readCachedExercisesTemplates(): Map<String, List<ExerciseTemplate>>? {
        return try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedExercisesTemplates.json")
            if (!file.exists()) {
                return null
            }
            val now = Date()
            val lastModified: Date = Date(file.lastModified())
            // if file older than 24 hours remove it
            if (now.time - lastModified.time > 1000 * 60 * 60 * 24) {
                file.delete()
                return null
            }
            var line = String.empty
            val stringBuilder = StringBuilder()
            val bufferedReader = BufferedReader(FileReader(file))
            while (bufferedReader.readLine()?.also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }
            bufferedReader.close()
            val type: Type = object : TypeToken<Map<String?, List<ExerciseTemplate?>?>?>() {}.type
            val cached: Map<String, List<ExerciseTemplate>> = gson.fromJson(line, type)
            cached
        } catch (throwable: Throwable) {
            Log.e(TAG, throwable.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(throwable)
            null
        }
    }


    /**
     * Same delete-then-write steps as writeCachedTrainingExercises, for the templates file.
     */
    private fun writeCachedExercisesTemplates(value: Map<String, List<ExerciseTemplate>>?) {
        try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedExercisesTemplates.json")
            if (file.exists()) {
                file.delete()
            }
            if (value == null) {
                return
            }
            val json: String? = gson.toJson(value)
            val fileWriter = FileWriter(file)
            fileWriter.write(json)
            fileWriter.close()
        } catch (t: Throwable) {
            Log.e(TAG, t.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(t)
        }
    }

    /**
     * Same read rules as readCachedTrainingExercises, but with a 48-hour limit.
     */
    private fun readCachedTrainingHistoryExercises(): Map<String, List<Exercise>>? {
        return try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedTrainingHistoryExercises.json")
            if (!file.exists()) {
                return null
            }
            // 1000 * 60 * 60 * 48 = 172,800,000 ms, which is still within Int range, so the
            // product does not overflow. A file written 30 hours ago (108,000,000 ms) is kept
            // here, though the same age would expire the 24-hour files.
            val now = Date()
            val lastModified: Date = Date(file.lastModified())
            // if file older than 48 hours remove it
            if (now.time - lastModified.time > 1000 * 60 * 60 * 48) {
                file.delete()
                return null
            }
            var line = String.empty
            val stringBuilder = StringBuilder()
            val bufferedReader = BufferedReader(FileReader(file))
            while (bufferedReader.readLine()?.also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }
            bufferedReader.close()
            val type: Type = object : TypeToken<Map<String?, List<Exercise?>?>?>() {}.type
            val cached: Map<String, List<Exercise>> = gson.fromJson(line, type)
            cached
        } catch (throwable: Throwable) {
            Log.e(TAG, throwable.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(throwable)
            null
        }
    }

    /**
     * Same delete-then-write steps, for the history file.
     */
    private fun writeCachedTrainingHistoryExercises(value: Map<String, List<Exercise>>?) {
        try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedTrainingHistoryExercises.json")
            if (file.exists()) {
                file.delete()
            }
            if (value == null) {
                return
            }
            val json: String? = gson.toJson(value)
            val fileWriter = FileWriter(file)
            fileWriter.write(json)
            fileWriter.close()
        } catch (t: Throwable) {
            Log.e(TAG, t.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(t)
        }
    }

    /**
     * Same read rules with a 24-hour limit. The token names Pair<String, User>, so Gson fills the
     * pair's first and second fields and builds a User for second.
     */
    private fun readCachedUser(): Pair<String, User>? {
        return try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "user.json")
            if (!file.exists()) {
                return null
            }
            val now = Date()
            val lastModified: Date = Date(file.lastModified())
            // if file older than 24 hours remove it
            if (now.time - lastModified.time > 1000 * 60 * 60 * 24) {
                file.delete()
                return null
            }
            var line = String.empty
            val stringBuilder = StringBuilder()
            val bufferedReader = BufferedReader(FileReader(file))
            while (bufferedReader.readLine()?.also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }
            bufferedReader.close()
            val type: Type = object : TypeToken<Pair<String?, User?>?>() {}.type
            val cached: Pair<String, User> = gson.fromJson(line, type)
            cached
        } catch (throwable: Throwable) {
            Log.e(TAG, throwable.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(throwable)
            null
        }
    }

    /**
     * Passing null deletes the stored user. Otherwise the uid/user pair replaces whatever was
     * there.
     */
    private fun writeCachedUser(value: Pair<String, User>?) {
        try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "user.json")
            if (file.exists()) {
                file.delete()
            }
            if (value == null) {
                return
            }
            val json: String? = gson.toJson(value)
            val fileWriter = FileWriter(file)
            fileWriter.write(json)
            fileWriter.close()
        } catch (t: Throwable) {
            Log.e(TAG, t.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(t)
        }
    }

    /**
     * Same read rules with a 24-hour limit, parsed as a plain list since muscles are not per user.
     */
    private fun readCachedMuscles(): List<ExerciseMuscle>? {
        return try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedMuscles.json")
            if (!file.exists()) {
                return null
            }
            val now = Date()
            val lastModified: Date = Date(file.lastModified())
            // if file older than 24 hours remove it
            if (now.time - lastModified.time > 1000 * 60 * 60 * 24) {
                file.delete()
                return null
            }
            var line: String = String.empty
            val stringBuilder = StringBuilder()
            val bufferedReader = BufferedReader(FileReader(file))
            while (bufferedReader.readLine()?.also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }
            bufferedReader.close()
            val type: Type = object : TypeToken<List<ExerciseMuscle?>?>() {}.type
            val cached: List<ExerciseMuscle> = gson.fromJson(line, type)
            cached
        } catch (throwable: Throwable) {
            Log.e(TAG, throwable.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(throwable)
            null
        }
    }

    /**
     * Same delete-then-write steps, for the muscles file.
     */
    private fun writeCachedMuscles(value: List<ExerciseMuscle>?) {
        try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedMuscles.json")
            if (file.exists()) {
                file.delete()
            }
            if (value == null) {
                return
            }
            val json: String? = gson.toJson(value)
            val fileWriter = FileWriter(file)
            fileWriter.write(json)
            fileWriter.close()
        } catch (t: Throwable) {
            Log.e(TAG, t.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(t)
        }
    }

    /**
     * Same read rules with a 24-hour limit, parsed as a list of ExerciseIcon.
     */
    private fun readCachedIcons(): List<ExerciseIcon>? {
        return try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedIcons.json")
            if (!file.exists()) {
                return null
            }
            val now = Date()
            val lastModified: Date = Date(file.lastModified())
            // if file older than 24 hours remove it
            if (now.time - lastModified.time > 1000 * 60 * 60 * 24) {
                file.delete()
                return null
            }
            var line: String = String.empty
            val stringBuilder = StringBuilder()
            val bufferedReader = BufferedReader(FileReader(file))
            while (bufferedReader.readLine()?.also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }
            bufferedReader.close()
            val type: Type = object : TypeToken<List<ExerciseIcon?>?>() {}.type
            val cached: List<ExerciseIcon> = gson.fromJson(line, type)
            cached
        } catch (throwable: Throwable) {
            Log.e(TAG, throwable.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(throwable)
            null
        }
    }

    /**
     * Same delete-then-write steps, for the icons file.
     */
    private fun writeCachedIcons(value: List<ExerciseIcon>?) {
        try {
            val context = GlobalApplication.appContext
            val file = File(context.cacheDir, "cachedIcons.json")
            if (file.exists()) {
                file.delete()
            }
            if (value == null) {
                return
            }
            val json: String? = gson.toJson(value)
            val fileWriter = FileWriter(file)
            fileWriter.write(json)
            fileWriter.close()
        } catch (t: Throwable) {
            Log.e(TAG, t.message ?: "Error in cache data manger")
            Firebase.crashlytics.recordException(t)
        }
    }


    companion object {
        /**
         * Used as the log tag in every catch block of this class.
         */
        const val TAG = "cacheManager"
    }

}
