/*
 * Builds StorageFileMetadata from Firebase Storage metadata, copying content type, MD5 hash, name
 * and path, and turning the millisecond creation and update times into Date objects.
 */
package fit.vitruve.vitruve.data.models.mappers

import com.google.firebase.storage.StorageMetadata

import fit.vitruve.vitruve.data.models.StorageFileMetadata

import java.util.Date

object FileStorageMetadataMapper {
    fun firebaseToFileStorageMetadata(storageMetadata: StorageMetadata): StorageFileMetadata {
        return StorageFileMetadata(
            creationDate = Date(storageMetadata.creationTimeMillis),
            updatedDate = Date(storageMetadata.updatedTimeMillis),
            contentType = storageMetadata.contentType,
            md5Hash = storageMetadata.md5Hash,
            name = storageMetadata.name,
            path = storageMetadata.path
        )
    }
}
