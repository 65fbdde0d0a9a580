// Stand-in for Firebase Storage's ListResult: the files (items) and folders (prefixes) of a folder.
package com.google.firebase.storage

class ListResult internal constructor(val items: List<StorageReference>, val prefixes: List<StorageReference>)
