package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

/**
 * Writes the tracks of its encoders into the media file at [outputPath]. The muxer starts once
 * every added encoder has added its track; [release] finishes the file.
 */
class NativeMediaMuxer(outputPath: String, outputFormat: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) {
    private val muxer = MediaMuxer(outputPath, outputFormat)
    private val encoders = ArrayList<CodecEncoder>()
    private var trackCount = 0

    @Volatile
    var muxerStarted = false
        private set

    @Synchronized
    fun addEncoder(encoder: CodecEncoder) {
        encoders.add(encoder)
    }

    @Synchronized
    fun addTrack(format: MediaFormat): Int = muxer.addTrack(format).also {
        if (++trackCount == encoders.size) {
            muxer.start()
            muxerStarted = true
        }
    }

    @Synchronized
    fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        muxer.writeSampleData(trackIndex, buffer, bufferInfo)
    }

    /**
     * Finishes the file once the encoders are done, and releases the muxer.
     */
    @Synchronized
    fun release() {
        if (muxerStarted) {
            muxer.stop()
        }
        muxer.release()
    }
}
