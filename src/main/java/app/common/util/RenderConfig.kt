/*
 * Holds one session directory and hands out the fixed file names used inside it; directory,
 * dirPath and outputDir all return that directory, and both forms of fileName return maskName.
 */
package app.common.util

/**
 * Where one editing session keeps its files: the input image and the mask beside it.
 */
class RenderConfig(private val dir: String) {

    private var cleanOnExit = false

    val outputDir: String get() = dir

    val fileName: String get() = maskName()

    /**
     * Returns this config, so it can follow the constructor.
     */
    fun setCleanOnExit(clean: Boolean): RenderConfig {
        cleanOnExit = clean
        return this
    }

    fun directory(): String = dir

    fun dirPath(): String = dir

    /**
     * The name the segmenter writes the input image under.
     */
    fun imageName(): String = "input.jpg"

    fun fileName(): String = maskName()

    /**
     * The name the segmenter writes the mask under.
     */
    fun maskName(): String = "mask.jpg"
}
