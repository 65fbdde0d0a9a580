// Stand-in for Firebase Storage's StorageReference: a file or folder under the storage folder that
// FirebaseStorage names. Work runs on a worker thread; listeners run on the main thread.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executor

class StorageReference internal constructor(private val bucket: String, private val path: String) {
    private val worker = Executor { Thread(it).start() }

    val name: String get() = path.substringAfterLast('/')

    // null when no storage folder is set
    private val file: File?
        get() = (System.getProperty("storage.root") ?: System.getenv("STORAGE_ROOT"))?.let { File(it, "$bucket/$path") }

    /** Files as items, folders as prefixes, by name; a missing folder fails. */
    fun listAll(): Task<ListResult> = Tasks.call(worker) {
        // A missing folder fails here; the real listAll of a path with nothing under it succeeds
        // with empty lists.
        val children = file?.listFiles()?.sortedBy { it.name } ?: throw FileNotFoundException("No folder at $this")
        ListResult(children.filter { it.isFile }.map { child(it.name) }, children.filter { it.isDirectory }.map { child(it.name) })
    }

    fun getFile(destination: File) = FileDownloadTask(file, destination)

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = Tasks.call(worker) {
        val source = file?.takeIf { it.isFile } ?: throw FileNotFoundException("Object does not exist at $this")
        if (source.length() > maxDownloadSizeBytes) throw IllegalStateException("$this is larger than $maxDownloadSizeBytes bytes")
        source.readBytes()
    }

    private fun child(childName: String) = StorageReference(bucket, if (path.isEmpty()) childName else "$path/$childName")

    override fun toString() = "gs://$bucket/$path"
}
