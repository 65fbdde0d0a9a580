// Stand-in for OpenCV's Android loader, which the JVM build of OpenCV lacks: initDebug() loads
// that build's natives once.
package org.opencv.android

import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.opencv_java

object OpenCVLoader {

    private val loaded by lazy {
        Loader.load(opencv_java::class.java)
        true
    }

    @JvmStatic
    fun initDebug(): Boolean = loaded
}
