/*
 * Stand-in for Cloud Storage for Firebase (not served here): a small working replacement that keeps
 * the stored files' bytes in memory, in this process, with only the members the app calls. Paths
 * join with '/' (empty segments dropped); a reference's path starts with '/', a file's metadata path
 * does not. Every call completes at once through play-services-tasks' own Task; a missing file or
 * one larger than getBytes' maxDownloadSizeBytes fails with StorageException. It starts with the
 * files the app finds in its bucket: the exercise icons, plain placeholders listed in
 * stubs/src/main/resources/storage/files.txt.
 */
package com.google.firebase.storage

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class FirebaseStorage private constructor() {

    internal val files = ConcurrentHashMap<String, Pair<ByteArray, StorageMetadata>>()

    val reference: StorageReference get() = StorageReference(this, "")

    init {
        javaClass.getResourceAsStream("/storage/files.txt")?.bufferedReader()?.useLines { paths ->
            paths.filter { it.isNotBlank() }.forEach { path ->
                javaClass.getResourceAsStream("/storage/$path")?.use { reference.child(path).putBytes(it.readBytes()) }
            }
        }
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val fullPath: String) {

    val path: String get() = "/$fullPath"

    fun child(pathString: String): StorageReference =
        StorageReference(storage, (fullPath.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> {
        val bytes = storage.files[fullPath]?.first ?: return Tasks.forException(notFound())
        if (bytes.size > maxDownloadSizeBytes) {
            return Tasks.forException(StorageException("Object $path is ${bytes.size} bytes, more than $maxDownloadSizeBytes."))
        }
        return Tasks.forResult(bytes.copyOf())
    }

    fun putBytes(bytes: ByteArray): UploadTask {
        val now = System.currentTimeMillis()
        val md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))
        val metadata = StorageMetadata(now, now, "application/octet-stream", md5, fullPath.substringAfterLast('/'), fullPath)
        storage.files[fullPath] = bytes.copyOf() to metadata
        return UploadTask(Tasks.forResult(UploadTask.TaskSnapshot(null, metadata)))
    }

    fun delete(): Task<Void> =
        if (storage.files.remove(fullPath) == null) Tasks.forException(notFound()) else Tasks.forResult(null)

    private fun notFound() = StorageException("Object does not exist at location $path.")
}

class StorageMetadata internal constructor(
    val creationTimeMillis: Long,
    val updatedTimeMillis: Long,
    val contentType: String?,
    val md5Hash: String?,
    val name: String?,
    val path: String,
)

class StorageException internal constructor(message: String) : FirebaseException(message)

/** An upload that is already done: a Task of its snapshot. */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    class TaskSnapshot internal constructor(val error: Exception?, val metadata: StorageMetadata?)

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(listener) }

    override fun addOnSuccessListener(activity: android.app.Activity, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(activity, listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(executor, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(listener) }

    override fun addOnFailureListener(activity: android.app.Activity, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(activity, listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(executor, listener) }

    override fun getException(): Exception? = task.exception

    override fun getResult(): TaskSnapshot = task.result

    override fun <X : Throwable> getResult(exceptionType: Class<X>): TaskSnapshot = task.getResult(exceptionType)

    override fun isCanceled() = task.isCanceled

    override fun isComplete() = task.isComplete

    override fun isSuccessful() = task.isSuccessful
}
