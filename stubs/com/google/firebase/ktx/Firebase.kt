// Stand-in for Firebase's Kotlin entry object, the receiver of Firebase.remoteConfig.
package com.google.firebase.ktx

object Firebase
