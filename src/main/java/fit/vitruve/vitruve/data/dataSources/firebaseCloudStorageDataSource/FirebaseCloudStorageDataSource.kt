/*
 * Declares callback-based Cloud Storage operations: resolving a path to a reference, downloading a
 * file's bytes, deleting a file and uploading bytes to a path. Results arrive through Result
 * callbacks instead of return values.
 */
package fit.vitruve.vitruve.data.dataSources.firebaseCloudStorageDataSource

import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference

interface FirebaseCloudStorageDataSource {

    fun fileReference(path: String): StorageReference

    fun downloadFileData(
        reference: StorageReference,
        callback: (Result<ByteArray>) -> Unit
    )

    fun deleteFile(reference: StorageReference, callback: (Result<Unit>) -> Unit)

    fun uploadFile(
        data: ByteArray,
        path: String,
        callback: (Result<StorageMetadata>) -> Unit
    )
}
