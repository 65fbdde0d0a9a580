// Stand-in for Firebase Storage's FileDownloadTask: copies the reference's file to the destination
// on a worker thread, reporting progress; a missing file fails. Listeners run on the main thread.
package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileNotFoundException

class FileDownloadTask internal constructor(source: File?, destination: File) {
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    private val main = Handler(Looper.getMainLooper())
    private val successListeners = ArrayList<(TaskSnapshot) -> Unit>()
    private val failureListeners = ArrayList<(Exception) -> Unit>()
    private val progressListeners = ArrayList<(TaskSnapshot) -> Unit>()

    init {
        Thread {
            try {
                // Fails here with FileNotFoundException; the real task fails with a
                // StorageException.
                if (source == null || !source.isFile) throw FileNotFoundException("Object does not exist at location.")
                val total = source.length()
                var copied = 0L
                source.inputStream().use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            copied += read
                            val snapshot = TaskSnapshot(copied, total)
                            main.post { progressListeners.forEach { it(snapshot) } }
                            read = input.read(buffer)
                        }
                    }
                }
                val snapshot = TaskSnapshot(copied, total)
                // Only listeners added before this post runs are called, unlike a real task, which
                // also calls listeners added after it ends.
                main.post { successListeners.forEach { it(snapshot) } }
            } catch (e: Exception) {
                main.post { failureListeners.forEach { it(e) } }
            }
        }.start()
    }

    fun addOnSuccessListener(listener: (TaskSnapshot) -> Unit) = apply { successListeners.add(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { failureListeners.add(listener) }

    fun addOnProgressListener(listener: (TaskSnapshot) -> Unit) = apply { progressListeners.add(listener) }
}
