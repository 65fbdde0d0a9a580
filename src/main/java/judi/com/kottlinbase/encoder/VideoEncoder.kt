/*
 * startEncoding must run before any frame: it sets the size, opens the output and the muxer, and
 * starts the codec; until then codec is null and queueFrame returns at once. Every frame is scaled
 * to that size, converted in Kotlin, timestamped from its index and followed by a drain of ready
 * output into the muxer, so codec and muxer advance in step on one thread. codec, muxer and
 * descriptor are the resources owned here; release frees them after a normal end and fail after
 * any exception, and codec is left null so later calls do nothing.
 */
package judi.com.kottlinbase.encoder

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * Encodes bitmaps into an H.264 .mp4 under DCIM/<dirName> (through MediaStore on Q and later).
 * Frames go in through the codec's input buffers as NV12 bytes at FRAME_RATE fps. The first
 * queueFrame drives the encoding on the caller's thread: it calls onFrameRequested for each next
 * frame until stopEncoding is called, then ends the stream and reports to the callback.
 */
class VideoEncoder(private val context: Context, private val callback: VideoEncoderCallback) {

    interface VideoEncoderCallback {
        /**
         * On Q and later, uri is the MediaStore item and path the relative DCIM/dirName/fileName;
         * before Q, uri comes from FileProvider with the package name as authority, and path is
         * absolute.
         */
        fun onEncodingComplete(uri: Uri?, path: String)
        /**
         * fail passes the exception's message, or its toString when the message is null, so this
         * class never passes null.
         */
        fun onEncodingError(message: String?)
    }

    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var uri: Uri? = null
    private var path = ""
    private var width = 0
    private var height = 0
    /**
     * Stays -1 until the codec reports its output format and the muxer adds the track.
     */
    private var track = -1
    /**
     * Counts queued frames; each frame's presentation time is derived from it.
     */
    private var frameIndex = 0L
    /**
     * Set by the outermost queueFrame, so nested calls from onFrameRequested only encode.
     */
    private var running = false
    /**
     * Read between frames; set by stopEncoding or by fail.
     */
    private var stopped = false
    private var onFrameRequested: () -> Unit = {}

    fun startEncoding(width: Int, height: Int, dirName: String, fileName: String, onFrameRequested: () -> Unit) {
        this.width = width
        this.height = height
        this.onFrameRequested = onFrameRequested
        try {
            // On Q the row is inserted first so there is a descriptor for the muxer to write
            // through; if a later step throws, fail deletes this row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + dirName)
                }
                uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                descriptor = context.contentResolver.openFileDescriptor(uri!!, "rw")
                // Here path is for reporting only; the muxer writes through the descriptor.
                path = Environment.DIRECTORY_DCIM + "/" + dirName + "/" + fileName
                muxer = MediaMuxer(descriptor!!.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            } else {
                // Before Q the file goes straight into public DCIM; mkdirs is needed because the
                // muxer opens the file but does not create missing folders.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), dirName)
                dir.mkdirs()
                path = File(dir, fileName).path
                muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            }
            val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
                // SemiPlanar tells the codec to expect the NV12 layout that toNv12 produces; an
                // encoder without this format throws in configure, which lands in fail.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                // The bit rate scales with the pixel count: 720x1280 gives 4,608,000 bits per
                // second.
                setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5)
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                // The interval is in seconds, so a sync frame comes every 24 frames at FRAME_RATE.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec = MediaCodec.createEncoderByType(MIME).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
        } catch (e: Exception) {
            fail(e)
        }
    }

    /**
     * Does nothing once encoding has failed. Called from onFrameRequested, it only encodes the
     * frame; the outer call keeps asking for frames.
     */
    fun queueFrame(bitmap: Bitmap) {
        // Before startEncoding, and after finish or fail, codec is null and the frame is dropped.
        val codec = codec ?: return
        // A nested call from inside onFrameRequested encodes and returns; its exceptions reach the
        // outer try unless onFrameRequested catches them.
        if (running) return encode(codec, bitmap)
        running = true
        try {
            encode(codec, bitmap)
            // The loop runs on the calling thread and keeps asking even when a call queues no
            // frame, so only stopEncoding, called from onFrameRequested or another thread, lets
            // this call return.
            while (!stopped) onFrameRequested()
            finish(codec)
        } catch (e: Exception) {
            fail(e)
        }
    }

    /**
     * Ends the stream once the current onFrameRequested call returns.
     */
    fun stopEncoding() {
        stopped = true
    }

    private fun encode(codec: MediaCodec, bitmap: Bitmap) {
        // createScaledBitmap returns the source itself when it is already width x height and a new
        // bitmap otherwise; nothing is recycled here.
        val yuv = toNv12(Bitmap.createScaledBitmap(bitmap, width, height, true))
        val index = inputIndex(codec)
        // The NV12 frame is width*height*3/2 bytes, e.g. 1,382,400 for 720x1280.
        codec.getInputBuffer(index)!!.put(yuv)
        // Timestamps are microseconds from the frame index: at 24 fps, frame 24 is at 1,000,000
        // us.
        codec.queueInputBuffer(index, 0, yuv.size, frameIndex++ * 1000000L / FRAME_RATE, 0)
        // Draining after every frame frees output buffers, so the codec can keep taking input.
        drain(codec, false)
    }

    private fun finish(codec: MediaCodec) {
        // The end-of-stream marker is an empty buffer timed just after the last frame: after 48
        // frames it is at 2,000,000 us.
        codec.queueInputBuffer(inputIndex(codec), 0, 0, frameIndex * 1000000L / FRAME_RATE,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        // With endOfStream, drain loops until the end-of-stream buffer comes back, so every frame
        // is in the muxer before stop.
        drain(codec, true)
        // The muxer was started in drain when the output format arrived; stop finalises the file.
        muxer!!.stop()
        release()
        // Before Q the file exists only on disk, so it is scanned into the media index and given a
        // FileProvider uri; an exception from getUriForFile is caught in queueFrame and reported
        // through fail.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf("video/mp4"), null)
            uri = FileProvider.getUriForFile(context, context.packageName, File(path))
        }
        callback.onEncodingComplete(uri, path)
    }

    /** Drains the output while waiting for a free input buffer. */
    private fun inputIndex(codec: MediaCodec): Int {
        // Each wait is bounded by TIMEOUT_US (10 ms); a negative index means no input buffer is
        // free yet.
        var index = codec.dequeueInputBuffer(TIMEOUT_US)
        while (index < 0) {
            drain(codec, false)
            index = codec.dequeueInputBuffer(TIMEOUT_US)
        }
        return index
    }

    /**
     * Writes the encoded samples to the muxer, which starts when the codec gives its output
     * format. Returns when no output is ready or, with endOfStream, at the end of the stream.
     */
    private fun drain(codec: MediaCodec, endOfStream: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            // With endOfStream the loop keeps polling instead of returning, until the end flag
            // arrives.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This arrives before the first encoded sample, and the muxer may start only after
                // its track is added.
                track = muxer!!.addTrack(codec.outputFormat)
                muxer!!.start()
            } else if (index >= 0) {
                // codec config data is already in the output format
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                    muxer!!.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
                }
                // Every dequeued buffer goes back to the codec, written or not, and the end check
                // follows, so the last buffer is released too.
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    /** ARGB pixels to NV12: the Y plane, then U and V interleaved at half resolution. */
    private fun toNv12(bitmap: Bitmap): ByteArray {
        // getPixels uses a stride of width, so the bitmap must be exactly width x height, which
        // encode ensures by scaling.
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val yuv = ByteArray(width * height * 3 / 2)
        // The U/V pairs start right after the Y plane, at offset width*height.
        var uv = width * height
        for (j in 0 until height) {
            for (i in 0 until width) {
                val c = argb[j * width + i]
                // The shifts and masks keep only the colour bytes, so alpha is dropped.
                val r = c shr 16 and 0xff
                val g = c shr 8 and 0xff
                val b = c and 0xff
                // White (255,255,255) gives (220*255+128) shr 8 = 219, plus 16 = 235; black gives
                // 16.
                yuv[j * width + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                // Chroma is taken from the top-left pixel of each 2x2 block: a 4x2 frame gets two
                // U/V pairs, four bytes after its eight Y bytes.
                if (j % 2 == 0 && i % 2 == 0) {
                    // U comes before V, as NV12 orders them; for white both weights sum to zero,
                    // giving 128.
                    yuv[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    yuv[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
        return yuv
    }

    private fun release() {
        // Each field is set to null after it is freed, so a second release does nothing.
        codec?.stop()
        codec?.release()
        codec = null
        muxer?.release()
        muxer = null
        descriptor?.close()
        descriptor = null
    }

    /** A failed file is removed from MediaStore. */
    private fun fail(e: Exception) {
        // stopped ends an outer queueFrame loop; codec is nulled again because release may have
        // thrown before reaching that line.
        stopped = true
        runCatching { release() }
        codec = null
        // On Q this deletes the row that startEncoding inserted, so no half-written video stays
        // listed.
        uri?.let { context.contentResolver.delete(it, null, null) }
        callback.onEncodingError(e.message ?: e.toString())
    }

    companion object {
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val FRAME_RATE = 24
        private const val TIMEOUT_US = 10000L

        /**
         * Keeps the view's ratio with the long side at 1280 for HD (mode 1) and 720 otherwise;
         * both sides are rounded down to even numbers, as the encoder needs.
         */
        @JvmStatic
        fun computeOutputSize(viewWidth: Int, viewHeight: Int, mode: Int): IntArray {
            // A 1080x1920 view in mode 1 scales by 1280/1920 to 720x1280; in mode 0 it scales by
            // 0.375 to 405x720, and 405 rounds down to 404. A 0x0 view gives 0x0.
            val longSide = if (mode == 1) 1280 else 720
            val scale = longSide.toFloat() / maxOf(viewWidth, viewHeight)
            return intArrayOf((viewWidth * scale).toInt() / 2 * 2, (viewHeight * scale).toInt() / 2 * 2)
        }
    }
}
