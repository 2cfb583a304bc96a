/*
 * Declares the storage operations the app uses. Delete and download each accept either a
 * StorageReference or a path string. Every operation except fileReference reports its outcome
 * through a Result callback, while fileReference returns the reference directly.
 */
package fit.vitruve.vitruve.data.repositories.filesStorageRepository

import com.google.firebase.storage.StorageReference

import fit.vitruve.vitruve.data.models.StorageFileMetadata

interface FilesStorageRepository {
    fun deleteFile(reference: StorageReference, callback: (Result<Unit>) -> Unit)
    fun deleteFile(path: String, callback: (Result<Unit>) -> Unit)
    fun downloadFileData(reference: StorageReference, callback: (Result<ByteArray>) -> Unit)
    fun downloadFileData(path: String, callback: (Result<ByteArray>) -> Unit)
    fun fileReference(path: String): StorageReference
    fun uploadFile(data: ByteArray, path: String, callback: (Result<StorageFileMetadata>) -> Unit)
    fun uploadUserImage(
        image: ByteArray,
        userId: String,
        callback: (Result<StorageFileMetadata>) -> Unit
    )
}
