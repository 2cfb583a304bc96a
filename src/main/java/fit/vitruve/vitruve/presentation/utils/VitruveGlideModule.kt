/*
 * Teaches Glide to load pictures from a Firebase StorageReference model. Glide asks the registered
 * Factory for a StorageReferenceLoader. For each request, that loader pairs a StorageKey with a
 * Fetcher. The key is the reference's path and is used for cache lookups. The Fetcher downloads
 * the bytes with a blocking wait and passes them on as an InputStream, which Glide's normal
 * decoders turn into images.
 */
package fit.vitruve.vitruve.presentation.utils

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.AppGlideModule
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageReference

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * The app's Glide module: pictures given as a Storage reference are read from Storage.
 */
@GlideModule
class VitruveGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // append ranks this loader after Glide's built-in ones; none of those handle
        // StorageReference, so this one serves every such model.
        registry.append(StorageReference::class.java, InputStream::class.java, StorageReferenceLoader.Factory())
    }

    /**
     * Stops Glide from also reading GlideModule entries from the manifest.
     */
    override fun isManifestParsingEnabled() = false

    /**
     * Loads the bytes of a Storage file, keyed by its path.
     */
    class StorageReferenceLoader : ModelLoader<StorageReference, InputStream> {

        override fun buildLoadData(model: StorageReference, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(StorageKey(model.path), Fetcher(model))

        override fun handles(model: StorageReference) = true

        class Factory : ModelLoaderFactory<StorageReference, InputStream> {
            override fun build(multiFactory: MultiModelLoaderFactory) = StorageReferenceLoader()

            override fun teardown() {}
        }
    }

    private data class StorageKey(val path: String) : Key {
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // data class equality compares only the path, matching what goes into the digest, so
            // equal keys always share a disk cache entry.
            messageDigest.update(path.toByteArray(Key.CHARSET))
        }
    }

    private class Fetcher(private val reference: StorageReference) : DataFetcher<InputStream> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            // Tasks.await blocks, which works because Glide runs loadData off the main thread. A
            // file larger than MAX_PICTURE_BYTES makes getBytes fail, and Glide then receives
            // onLoadFailed. A Throwable that is not an Exception is wrapped, since onLoadFailed
            // takes an Exception.
            runCatching { Tasks.await(reference.getBytes(MAX_PICTURE_BYTES)) }
                .onSuccess { callback.onDataReady(ByteArrayInputStream(it)) }
                .onFailure { callback.onLoadFailed(it as? Exception ?: Exception(it)) }
        }

        override fun cleanup() {}

        /**
         * Cancelling does nothing, so a download already started runs until Tasks.await returns.
         */
        override fun cancel() {}

        override fun getDataClass() = InputStream::class.java

        /**
         * REMOTE tells Glide the data came over the network, which its disk cache strategy takes
         * into account.
         */
        override fun getDataSource() = DataSource.REMOTE
    }

    companion object {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes.
         */
        private const val MAX_PICTURE_BYTES = 10L * 1024 * 1024
    }
}
