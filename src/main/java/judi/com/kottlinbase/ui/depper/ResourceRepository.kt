/*
 * Keeps the editor's effect resources in step between Firebase Storage and the app's private files
 * directory. Flares, noise, stickers and colors share one flow. A fetch call lists a storage
 * folder and caches the result as JSON in the data directory. A list property later reads that
 * cache and merges in what is already on disk; stickers and colors fall back to bundled raw JSON.
 * A download call copies one asset into its local folder and reports progress, success or failure
 * through DownloadCallback, so the list properties show remote entries only after a fetch has
 * written its cache.
 */
package judi.com.kottlinbase.ui.depper

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.judi.deppereditor.R
import java.io.File
import judi.com.kottlinbase.utils.FileUtils
import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.model.Color
import judi.com.kottlinbase.model.ColorWrapper
import judi.com.kottlinbase.model.Flare
import judi.com.kottlinbase.model.FlareWrapper
import judi.com.kottlinbase.model.Noise
import judi.com.kottlinbase.model.NoiseWrapper
import judi.com.kottlinbase.model.Stick
import judi.com.kottlinbase.model.StickerWrapper
import judi.com.kottlinbase.ui.depper.effect.ColorFragment
import judi.com.kottlinbase.ui.depper.effect.FlarePanelFragment
import judi.com.kottlinbase.ui.depper.effect.NoiseFragment
import judi.com.kottlinbase.ui.depper.effect.StickerFragment
import net.lingala.zip4j.ZipFile

/**
 * Holds no state but the Context; every directory and data file below is a getter that builds a
 * new File on each access.
 */
class ResourceRepository(private val context: Context) {

    /**
     * Builds a new list of ten blur presets on each call, pairing each Blur type constant with the
     * storage URL of its thumbnail; nothing here touches the network or disk.
     */
    fun getBlurList() = arrayListOf<Blur>().apply {
        add(Blur().apply {
            type = Blur.DEF
            thumb = "gs://sample-bucket.example/depper/blur/blur_DEF.jpg"
        })
        add(Blur().apply {
            type = Blur.CIRCLE
            thumb = "gs://sample-bucket.example/depper/blur/blur_CIRCLE.jpg"
        })
        add(Blur().apply {
            type = Blur.SQUARE
            thumb = "gs://sample-bucket.example/depper/blur/blur_SQUARE.jpg"
        })
        add(Blur().apply {
            type = Blur.QUARD
            thumb = "gs://sample-bucket.example/depper/blur/blur_QUARD.jpg"
        })
        add(Blur().apply {
            type = Blur.RECT
            thumb = "gs://sample-bucket.example/depper/blur/blur_RECT.jpg"
        })
        add(Blur().apply {
            type = Blur.VERTICAL
            thumb = "gs://sample-bucket.example/depper/blur/blur_VERTICAL.jpg"
        })
        add(Blur().apply {
            type = Blur.HORIZONTAL
            thumb = "gs://sample-bucket.example/depper/blur/blur_HORIZONTAL.jpg"
        })
        add(Blur().apply {
            type = Blur.GLITCH_ZOOM
            thumb = "gs://sample-bucket.example/depper/blur/blur_GLITCH_ZOOM.jpg"
        })
        add(Blur().apply {
            type = Blur.CRT_TV
            thumb = "gs://sample-bucket.example/depper/blur/blur_CRT_TV.jpg"
        })
        add(Blur().apply {
            type = Blur.CROSS
            thumb = "gs://sample-bucket.example/depper/blur/blur_CROSS.jpg"
        })
    }

    // region Flare
    val flareDir: File get() = File(context.filesDir, "flare").apply { mkdirs() }

    /**
     * Cache written by fetchFlareList and read by flareList; it lives in dataDir, not flareDir, so
     * downloaded flare files and the cached index never mix.
     */
    private val flareDataFile: File get() = File(dataDir, "flare.json")

    fun getLocalFlareFile(name: String): File = File(flareDir, name)

    /**
     * Returns an empty list when the cache is missing or empty; otherwise every entry gets
     * enableOp set and, when its path has a last segment, a name, a local path and layout hints,
     * and a blank Flare is put first.
     */
    val flareList: List<Flare>
        get() {
            val json = if (flareDataFile.exists()) FileUtils.readJson(flareDataFile) else ""
            if (json.isEmpty()) return ArrayList()
            val flareWrapper = Gson().fromJson(json, FlareWrapper::class.java)
            flareWrapper.list.forEach {
                it.enableOp = true
                // For a path ending in "/light_01.png", the last segment is "light_01.png", which
                // becomes the name and the file looked up in flareDir.
                val uri = Uri.parse(it.path)
                val folderName = uri.lastPathSegment
                if (!folderName.isNullOrEmpty()) {
                    it.name = folderName

                    val localFile = File(flareDir, folderName)
                    // The path switches to the local file only once downloadFlare has saved it
                    // under the same name, so undownloaded entries keep their storage URL.
                    if (localFile.exists()) {
                        it.path = localFile.path
                    }

                    // The align and fillType read from the file name override this entry's.
                    FilterRenderer.parseLayer(folderName)?.let { layer ->
                        it.align = layer.align
                        it.fillType = layer.fillType
                    }
                }
            }
            // The blank entry at index 0 is added after the loop, so it gets no enableOp, name or
            // local path.
            val flare = Flare("")
            flareWrapper.list.add(0, flare)
            return flareWrapper.list
        }

    /**
     * Lists only the files directly in the flare folder, not sub-folders, and overwrites
     * flare.json with one Flare per file; nothing is written on failure, so the previous cache
     * stays.
     */
    fun fetchFlareList() {
        FirebaseStorage.getInstance().getReferenceFromUrl(FlarePanelFragment.storageUrl)
                .listAll()
                .addOnSuccessListener {
                    val flares = ArrayList<Flare>()
                    for (item in it.items) {
                        val layer = Flare("${FlarePanelFragment.storageUrl}/${item.name}")
                        layer.name = item.name
                        flares.add(layer)
                    }
                    val flareWrapper = FlareWrapper(flares)
                    val json = Gson().toJson(flareWrapper)
                    FileUtils.writeJson(json, flareDataFile)
                }
    }

    fun downloadFlare(folderName: String, callback: DownloadCallback?) {
        // Saves under flareDir with the same name that flareList and isLocalFlare look up, which
        // is what makes a finished download show as local.
        val destFile = File(flareDir, folderName)
        val fileRef = FirebaseStorage.getInstance()
            .getReferenceFromUrl("${FlarePanelFragment.storageUrl}/${folderName}")
        Log.d("TAG", ":downloadFlare $folderName")
        fileRef
            .getFile(destFile)
            .addOnFailureListener {
                callback?.onError(folderName, it)
            }.addOnSuccessListener {
                callback?.onSuccess(folderName)
            }.addOnProgressListener {
                // Integer percent, for example 512 of 2048 bytes gives 25; a total of zero or less
                // reports 0 and avoids dividing by zero.
                val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0
                callback?.onProgress(folderName, progress.toInt())
            }
    }

    /**
     * Checks only that the file exists, so a file that exists but is incomplete still counts as
     * local.
     */
    fun isLocalFlare(folderName: String): Boolean {
        Log.d("TAG", ":isLocalFlare $folderName")
        return getLocalFlareFile(folderName).exists()
    }
    // endregion

    // region Noise
    val noiseDir: File get() = File(context.filesDir, "noise").apply { mkdirs() }

    private val noiseDataFile: File get() = File(dataDir, "noise.json")

    fun getLocalNoiseFile(name: String): File = File(noiseDir, name)

    /**
     * Works like flareList, but against noise.json and noiseDir: empty cache gives an empty list,
     * local files replace storage paths, and a blank Noise is put first.
     */
    val noiseList: List<Noise>
        get() {
            val json = if (noiseDataFile.exists()) FileUtils.readJson(noiseDataFile) else ""
            if (json.isEmpty()) return ArrayList()
            val noiseWrapper = Gson().fromJson(json, NoiseWrapper::class.java)
            noiseWrapper.list.forEach {
                it.enableOp = true
                val uri = Uri.parse(it.path)
                val folderName = uri.lastPathSegment
                if (!folderName.isNullOrEmpty()) {
                    it.name = folderName

                    val localFile = File(noiseDir, folderName)
                    if (localFile.exists()) {
                        it.path = localFile.path
                    }

                    // The align and fillType parsed from the segment override the cached values,
                    // as they do for flares.
                    FilterRenderer.parseLayer(folderName)?.let { layer ->
                        it.align = layer.align
                        it.fillType = layer.fillType
                    }
                }
            }
            val noise = Noise("")
            noiseWrapper.list.add(0, noise)
            return noiseWrapper.list
        }

    /**
     * Writes one Noise per file listed directly under NoiseFragment.noisePath into noise.json;
     * nothing is written on failure.
     */
    fun fetchNoiseList() {
        FirebaseStorage.getInstance().getReferenceFromUrl(NoiseFragment.noisePath)
                .listAll()
                .addOnSuccessListener {
                    val noises = ArrayList<Noise>()
                    for (item in it.items) {
                        val layer = Noise("${NoiseFragment.noisePath}/${item.name}")
                        layer.name = item.name
                        noises.add(layer)
                    }
                    val noiseWrapper = NoiseWrapper(noises)
                    val json = Gson().toJson(noiseWrapper)
                    FileUtils.writeJson(json, noiseDataFile)
                }
    }

    /**
     * Saves the file straight into noiseDir under folderName, so isLocalNoise and noiseList can
     * find it afterwards.
     */
    fun downloadNoise(folderName: String, callback: DownloadCallback?) {
        val destFile = File(noiseDir, folderName)
        FirebaseStorage.getInstance()
                .getReferenceFromUrl("${NoiseFragment.noisePath}/${folderName}")
                .getFile(destFile)
                .addOnFailureListener {
                    callback?.onError(folderName, it)
                }.addOnSuccessListener {
                    callback?.onSuccess(folderName)
                }.addOnProgressListener {
                    val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0
                    callback?.onProgress(folderName, progress.toInt())
                }
    }

    fun isLocalNoise(folderName: String): Boolean {
        Log.d("TAG", ":isLocalNoise $folderName")
        return getLocalNoiseFile(folderName).exists()
    }
    // endregion

    // region STICKER
    val stickerDir: File get() = File(context.filesDir, "stiker").apply { mkdirs() }

    private val stickerDataFile: File get() = File(dataDir, "stiker.json")

    /**
     * Builds a new list on each call: the first choice is the cached stiker.json; if that is
     * missing, empty or fails to parse, the bundled raw JSON is used.
     */
    val stickerList: MutableList<Stick>
        get() {
            val stickerFile = stickerDataFile
            val calculatedList = ArrayList<Stick>()
            val gson = Gson()
            var wrapper: StickerWrapper? = if (stickerFile.exists()) {
                val json = FileUtils.readJson(stickerFile)
                if (json != null && !json.isNullOrEmpty()) {
                    try {
                        gson.fromJson(json, StickerWrapper::class.java)
                    } catch (e: Exception) {
                        null
                    }
                } else null
            } else null
            // lấy ở raw
            if (wrapper == null) {
                val json = FileUtils.readFileFromRawDirectory(context, R.raw.stiker)
                if (json.isNotEmpty()) {
                    wrapper = gson.fromJson(json, StickerWrapper::class.java)
                }
            }
            // The blank Stick is always first, even when neither JSON source yields a wrapper, so
            // the result is never empty.
            calculatedList.add(Stick(""))
            wrapper?.let {
                calculatedList.addAll(it.list)
                // Runs over the whole list after addAll, so the leading blank entry also gets
                // enableOp set.
                calculatedList.forEach { stick ->
                    stick.enableOp = true
                }
            }
            return calculatedList
        }

    // Sticker list without the leading empty entry
    val stickerPacks: List<Stick>
        get() {
            // stickerList returns a new list on each read, so removing from it here does not
            // change the list other callers get.
            val list = stickerList
            if (list.isNotEmpty()) {
                // Drops the blank first entry that stickerList always adds.
                list.removeAt(0)
            }
            return list
        }

    fun downloadSticker(folderName: String, callback: DownloadCallback?) {
        // The zip name comes from the current time in milliseconds, so downloads that start at the
        // same time in the same process can collide.
        val tempFile = File(context.cacheDir, "${System.currentTimeMillis()}.zip")
        val fileRef = FirebaseStorage.getInstance()
                .getReferenceFromUrl("${StickerFragment.stickerPath}/${folderName}/files.zip")
        fileRef
                .getFile(tempFile)
                .addOnFailureListener {
                    tempFile.delete()
                    callback?.onError(folderName, it)
                }.addOnSuccessListener {
                    // Only on success is the archive unpacked into stickerDir/folderName; that
                    // folder is what isLocalSticker and getLocalStickerFiles read.
                    val folder = File(stickerDir, folderName)
                    folder.mkdirs()
                    ZipFile(tempFile.path).extractAll(folder.path)
                    // The temp zip is deleted on both success and failure, so cacheDir does not
                    // keep partial archives.
                    tempFile.delete()
                    callback?.onSuccess(folderName)
                }.addOnProgressListener {
                    val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0
                    callback?.onProgress(folderName, progress.toInt())
                }
    }

    fun fetchStickerList() {
        // Same refresh without a caller to notify.
        fetchStickerListAsync(null)
    }

    fun fetchStickerListAsync(callback: DownloadCallback?) {
        FirebaseStorage.getInstance().getReferenceFromUrl(StickerFragment.stickerPath)
                .listAll()
                .addOnSuccessListener {
                    val logoList = ArrayList<Stick>()
                    // Reads prefixes, meaning sub-folders, not files: each sub-folder becomes one
                    // pack entry with a thumb.jpg URL inside that folder.
                    for (item in it.prefixes) {
                        logoList.add(Stick(item.name, "${StickerFragment.stickerPath}/${item.name}/thumb.jpg", false))
                    }
                    val typeWrapper = StickerWrapper(logoList)
                    val json = Gson().toJson(typeWrapper)
                    FileUtils.writeJson(json, stickerDataFile)
                    // Passes null as the name because the whole list was refreshed, not one pack;
                    // onError below gets null for the same reason.
                    callback?.onSuccess(null)
                }.addOnFailureListener {
                    callback?.onError(null, it)
                }
    }

    fun isLocalSticker(folderName: String): Boolean {
        Log.d("TAG", ":isLocalSticker $folderName")
        val folder = File(stickerDir, folderName)
        // A folder that exists but is empty does not count as downloaded, because mkdirs in
        // downloadSticker runs before extraction.
        return folder.exists() && folder.listFiles()?.isNotEmpty() == true
    }

    /**
     * Returns an empty list when the pack folder is missing or empty; java.io.File.listFiles does
     * not promise any order, so the order of the stickers is not fixed.
     */
    fun getLocalStickerFiles(folderName: String): List<Stick> {
        Log.d("TAG", ":stickerFiles $folderName")
        val list = ArrayList<Stick>()
        val folder = File(stickerDir, folderName)
        if (folder.exists() && folder.listFiles()?.isNotEmpty() == true) {
            folder.listFiles()?.forEach {
                // Each entry carries only a local file path, with an empty name, and is built the
                // same way for every file in the folder.
                list.add(Stick("", it.path, false, true))
            }
        }
        return list
    }
    // endregion

    fun getStyleFile(styleName: String, fileName: String): File {
        return File(styleDir, "$styleName/$fileName")
    }

    val styleDir: File get() = File(context.filesDir, "style").apply { mkdirs() }

    // region COLOR
    private val dataDir: File get() = File(context.filesDir, "data").apply { mkdirs() }

    private val colorDataFile: File get() = File(dataDir, "colors.json")

    val colorDir: File get() = File(context.filesDir, "color").apply { mkdirs() }

    /**
     * Unlike the other lists, this adds no blank first entry; an empty or missing cache falls back
     * to bundled raw JSON, and a null parse gives an empty list.
     */
    val colorList: List<Color>
        get() {
            val colorFile = colorDataFile
            val json = if (colorFile.exists()) FileUtils.readJson(colorFile) else ""
            val fixedJson = if (json.isEmpty()) FileUtils.readFileFromRawDirectory(context, R.raw.color) else json
            return Gson().fromJson(fixedJson, ColorWrapper::class.java)?.list ?: ArrayList()
        }

    /**
     * Lists the downloaded files of one color pack; for a file "warm.png" in category "film", the
     * thumbnail URL ends in "/film/thumb_warm.png" and the path is the local file.
     */
    fun getColorsInCategory(category: String): List<Color> {
        val list = arrayListOf<Color>()
        val folder = File(colorDir, category)
        if (folder.exists() && folder.listFiles()?.isNotEmpty() == true) {
            // The leading blank entry, with enableOp and isDownload both false, is added only when
            // the folder has files, so an undownloaded category gives an empty list.
            list.add(Color("", "", "", enableOp = false, isDownload = false))
            for (f in folder.listFiles()) {
                list.add(Color("", "${ColorFragment.baseUrl}/${category}/thumb_${f.name}", f.path, isDownload = true, enableOp = true))
            }
        }
        return list
    }

    /**
     * Works like downloadSticker, but fetches lut.zip and unpacks it into colorDir/folderName,
     * deleting the temp zip either way.
     */
    fun downloadColorPack(folderName: String, callback: DownloadCallback?) {
        val tempFile = File(context.cacheDir, "${System.currentTimeMillis()}.zip")
        val fileRef = FirebaseStorage.getInstance()
                .getReferenceFromUrl("${ColorFragment.baseUrl}/${folderName}/lut.zip")
        fileRef
                .getFile(tempFile)
                .addOnFailureListener {
                    tempFile.delete()
                    callback?.onError(folderName, it)
                }.addOnSuccessListener {
                    val folder = File(colorDir, folderName)
                    folder.mkdirs()
                    ZipFile(tempFile.path).extractAll(folder.path)
                    tempFile.delete()
                    callback?.onSuccess(folderName)
                }.addOnProgressListener {
                    val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0
                    callback?.onProgress(folderName, progress.toInt())
                }
    }

    /**
     * Each storage sub-folder becomes a category with a thumb.jpg URL, marked not enabled and not
     * downloaded; the result overwrites colors.json, and nothing is written on failure.
     */
    fun fetchColorList() {
        FirebaseStorage.getInstance().getReferenceFromUrl(ColorFragment.baseUrl)
                .listAll()
                .addOnSuccessListener {
                    val colors = ArrayList<Color>().apply {
                        for (item in it.prefixes) {
                            add(Color(item.name, "${ColorFragment.baseUrl}/${item.name}/thumb.jpg", enableOp = false, isDownload = false))
                        }
                    }
                    val colorWrapper = ColorWrapper(colors)
                    val json = Gson().toJson(colorWrapper)
                    FileUtils.writeJson(json, colorDataFile)
                }
    }

    /**
     * Same non-empty-folder test as isLocalSticker; a category folder from an interrupted
     * extraction with some files still counts as downloaded.
     */
    fun isLocalColorPack(folderName: String): Boolean {
        Log.d("TAG", ":isLocalColorPack $folderName")
        val folder = File(colorDir, folderName)
        return folder.exists() && folder.listFiles()?.isNotEmpty() == true
    }
    // endregion

    interface DownloadCallback {
        /**
         * progress is an integer percent, normally from 0 to 100.
         */
        fun onProgress(folderName: String, progress: Int)
        /**
         * typeName is the pack or file name for downloads and null after a sticker list refresh.
         */
        fun onSuccess(typeName: String?)
        fun onError(folderName: String?, exception: Exception)
    }
}
