/*
 * Plain metadata for a stored file; only the two dates and path are non-null.
 */
package fit.vitruve.vitruve.data.models

import java.util.Date

data class StorageFileMetadata(
    val creationDate: Date,
    val updatedDate: Date,
    val contentType: String?,
    val md5Hash: String?,
    val name: String?,
    val path: String,
)
