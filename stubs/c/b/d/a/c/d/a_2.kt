// Stand-in for ML Kit's selfie segmenter options and their builder a_3 (short names as the app
// writes them): c(mode) the detector mode, b() asks for the mask at the model's raw size, a() builds.
package c.b.d.a.c.d

class a_2 private constructor(internal val rawSizeMask: Boolean) {
    class a_3 {
        private var rawSizeMask = false

        fun c(mode: Int) = this

        fun b() = apply { rawSizeMask = true }

        fun a() = a_2(rawSizeMask)
    }
}
