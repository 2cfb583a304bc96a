/*
 * Performs Firebase Cloud Storage file operations below one injected root reference: resolving a
 * child path, downloading bytes, deleting and uploading. Each operation turns the Task's success
 * and failure listeners into one Result callback, and failure listeners pass the exception through
 * unchanged. uploadFile resolves its path through fileReference, so upload paths are relative to
 * the root. Download and delete instead take a reference the caller has already resolved.
 */
package fit.vitruve.vitruve.data.dataSources.firebaseCloudStorageDataSource

import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

class DefaultFirebaseCloudStorageDataSource(
    private val storageReference: StorageReference
): FirebaseCloudStorageDataSource {

    override fun fileReference(path: String): StorageReference {
        // The path is relative to the injected root, so "users/a.jpg" nests beneath it.
        return storageReference.child(path)
    }

    override fun downloadFileData(
        reference: StorageReference,
        callback: (Result<ByteArray>) -> Unit
    ) {
        // getBytes fails rather than downloading an object larger than IMAGE_DOWNLOAD_MAX_BYTES.
        // That failure reaches the callback through the failure listener.
        reference
            .getBytes(IMAGE_DOWNLOAD_MAX_BYTES)
            .addOnSuccessListener { bytes ->
                if (bytes == null) {
                    callback(Result.failure(Error("Image byte array is null", null)))
                } else {
                    callback(Result.success(bytes))
                }
            }
            .addOnFailureListener { callback(Result.failure(it)) }
    }

    override fun deleteFile(reference: StorageReference, callback: (Result<Unit>) -> Unit) {
        reference
            .delete()
            .addOnSuccessListener { callback(Result.success(Unit)) }
            .addOnFailureListener { callback(Result.failure(it)) }
    }

    override fun uploadFile(
        data: ByteArray,
        path: String,
        callback: (Result<StorageMetadata>) -> Unit
    ) {
        fileReference(path)
            .putBytes(data)
            .addOnSuccessListener { task: UploadTask.TaskSnapshot? ->
                val error = task?.error
                val metadata = task?.metadata

                // The snapshot is checked in order: a null snapshot, then a reported error, then
                // missing metadata. Each early return ensures only one callback per listener call.
                // Success is sent only when all three checks pass.
                if (task == null) {
                    callback(Result.failure(Error("Upload failed", null)))
                    return@addOnSuccessListener
                }

                if (error != null) {
                    callback(Result.failure(error))
                    return@addOnSuccessListener
                }

                if (metadata == null) {
                    callback(Result.failure(Error("No metadata", null)))
                    return@addOnSuccessListener
                }

                callback(Result.success(metadata))
            }
            .addOnFailureListener { callback(Result.failure(it)) }
    }

    companion object {

        /**
         * 1024 * 1024 * 5 = 5,242,880 bytes, or 5 MiB. It is evaluated as an Int, which fits, and
         * then stored as a Long.
         */
        private const val IMAGE_DOWNLOAD_MAX_BYTES: Long = 1024 * 1024 * 5
    }
}
