/*
 * Adapts the Firebase Cloud Storage data source to the repository interface. Path-based calls
 * first turn the path into a StorageReference through fileReference, then use the same data-source
 * calls as the reference-based overloads. Upload results have their Firebase StorageMetadata
 * mapped to the app's StorageFileMetadata before the caller's callback runs. Deletes, downloads
 * and uploads all report through callbacks, and the class holds no state besides the data source
 * and the mapper.
 */
package fit.vitruve.vitruve.data.repositories.filesStorageRepository

import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference

import fit.vitruve.vitruve.data.dataSources.firebaseCloudStorageDataSource.FirebaseCloudStorageDataSource
import fit.vitruve.vitruve.data.models.StorageFileMetadata
import fit.vitruve.vitruve.data.models.mappers.FileStorageMetadataMapper
import fit.vitruve.vitruve.data.utils.VitruveUserUtils

class DefaultFilesStorageRepository(
    private val firebaseCloudStorageDataSource: FirebaseCloudStorageDataSource
) : FilesStorageRepository {

    private val fileStorageMetadataMapper = FileStorageMetadataMapper

    override fun deleteFile(reference: StorageReference, callback: (Result<Unit>) -> Unit) {
        firebaseCloudStorageDataSource.deleteFile(reference, callback)
    }

    /**
     * The path overload forwards to the reference overload, so both deletes end in a single
     * data-source call.
     */
    override fun deleteFile(path: String, callback: (Result<Unit>) -> Unit) {
        val reference = fileReference(path)
        deleteFile(reference, callback)
    }

    override fun downloadFileData(path: String, callback: (Result<ByteArray>) -> Unit) {
        val reference = fileReference(path)
        firebaseCloudStorageDataSource.downloadFileData(reference, callback)
    }

    override fun downloadFileData(reference: StorageReference, callback: (Result<ByteArray>) -> Unit) {
        firebaseCloudStorageDataSource.downloadFileData(reference, callback)
    }

    override fun fileReference(path: String): StorageReference {
        return firebaseCloudStorageDataSource.fileReference(path)
    }

    override fun uploadFile(
        data: ByteArray,
        path: String,
        callback: (Result<StorageFileMetadata>) -> Unit
    ) {
        // Result.map converts only a success value, so a failed upload reaches the callback with
        // its original exception.
        firebaseCloudStorageDataSource.uploadFile(data, path) { result: Result<StorageMetadata> ->
            callback(result.map(fileStorageMetadataMapper::firebaseToFileStorageMetadata))
        }
    }

    override fun uploadUserImage(
        image: ByteArray,
        userId: String,
        callback: (Result<StorageFileMetadata>) -> Unit
    ) {
        // The path comes from userId alone, so every upload for the same user goes to the same
        // path.
        val imagePath = VitruveUserUtils.defaultProfilePicturePath(userId)
        firebaseCloudStorageDataSource.uploadFile(image, imagePath) { result: Result<StorageMetadata> ->
            callback(result.map(fileStorageMetadataMapper::firebaseToFileStorageMetadata))
        }
    }
}
