// Stand-in for Firebase Storage's entry point, which cannot be had here. It serves the folder of
// this machine named by the system property `storage.root` (or the environment variable
// STORAGE_ROOT): gs://<bucket>/<path> is <root>/<bucket>/<path>.
package com.google.firebase.storage

class FirebaseStorage private constructor() {
    fun getReferenceFromUrl(url: String): StorageReference {
        val location = url.removePrefix("gs://").trim('/')
        return StorageReference(location.substringBefore('/'), location.substringAfter('/', ""))
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}
