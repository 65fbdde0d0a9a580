/*
 * Wraps Glide.with so that, before any request is made, the current Glide instance can turn a
 * Firebase StorageReference into an InputStream. The loader keys each reference by its string form
 * for caching, and the fetcher downloads the whole object into memory and hands it to Glide as a
 * stream. registeredIn is the only shared state: it records which Glide instance already has the
 * loader.
 */
package judi.com.kottlinbase

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageReference
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Glide for the app: loads Firebase Storage references as well as what Glide loads itself.
 */
object GlideApp {
    /**
     * Compared by identity, not equality, so a replaced Glide instance gets the loader again.
     */
    private var registeredIn: Glide? = null

    fun with(context: Context): RequestManager {
        val glide = Glide.get(context)
        // Once for each Glide instance; Glide.tearDown() makes a new one.
        if (registeredIn !== glide) {
            glide.registry.append(StorageReference::class.java, InputStream::class.java, StorageLoaderFactory())
            registeredIn = glide
        }
        return Glide.with(context)
    }

    private class StorageLoaderFactory : ModelLoaderFactory<StorageReference, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<StorageReference, InputStream> = StorageLoader()

        override fun teardown() {}
    }

    private class StorageLoader : ModelLoader<StorageReference, InputStream> {
        override fun buildLoadData(model: StorageReference, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(ObjectKey(model.toString()), StorageFetcher(model))

        override fun handles(model: StorageReference) = true
    }

    // Glide calls loadData off the main thread, so the download is awaited there.
    private class StorageFetcher(private val reference: StorageReference) : DataFetcher<InputStream> {
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                // getBytes with Long.MAX_VALUE sets no size cap, and Tasks.await blocks this
                // worker thread until the download ends or fails.
                callback.onDataReady(ByteArrayInputStream(Tasks.await(reference.getBytes(Long.MAX_VALUE))))
            } catch (e: Exception) {
                // Any failure, including an interrupted wait, is passed to Glide as a load
                // failure.
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {}

        override fun cancel() {}

        override fun getDataClass() = InputStream::class.java

        override fun getDataSource() = DataSource.REMOTE
    }
}
