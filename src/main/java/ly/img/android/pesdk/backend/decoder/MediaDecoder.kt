package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.kotlin_extension.get

/**
 * The first track of the media file at [path] whose mime type starts with [mimePrefix]: its
 * encoded samples as stored, or its raw data decoded through a MediaCodec.
 */
class MediaDecoder(path: String, mimePrefix: String) {
    private val extractor = MediaExtractor().apply { setDataSource(path) }
    private val trackIndex = (0 until extractor.trackCount).first {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true
    }

    init {
        extractor.selectTrack(trackIndex)
    }

    private val decoder = lazy {
        val format = streamingFormat()
        MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
            configure(format, null, null, 0)
            start()
        }
    }
    private val inputBuffers by lazy { InputBufferCompat(decoder.value) }
    private val outputBuffers by lazy { OutputBufferCompat(decoder.value) }
    private val rawBufferInfo = MediaCodec.BufferInfo()
    private var inputDone = false
    private var outputDone = false

    /**
     * The format of the track as it is stored.
     */
    fun streamingFormat(): MediaFormat = extractor.getTrackFormat(trackIndex)

    /**
     * A buffer big enough for one encoded sample of the track.
     */
    fun createSampleBuffer(): ByteBuffer =
        ByteBuffer.allocate(streamingFormat().get(MediaFormat.KEY_MAX_INPUT_SIZE, DEFAULT_SAMPLE_BUFFER_SIZE))

    /**
     * Reads the next encoded sample into [buffer] and its size, time and flags into [bufferInfo];
     * past the last sample, an empty sample flagged end of stream.
     */
    fun pullNextSampleData(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        buffer.clear()
        val size = extractor.readSampleData(buffer, 0)
        if (size < 0) {
            bufferInfo.set(0, 0, bufferInfo.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } else {
            bufferInfo.set(0, size, extractor.sampleTime, extractor.sampleFlags)
            extractor.advance()
        }
    }

    /**
     * Decodes until the next output buffer and hands it to [block]; returns false once the end of
     * the stream is reached.
     */
    fun pullNextRawData(block: (bufferInfo: MediaCodec.BufferInfo, data: ByteArray) -> Unit): Boolean {
        val codec = decoder.value
        while (!outputDone) {
            if (!inputDone) {
                val inputIndex = codec.dequeueInputBuffer(TIMEOUT_IN_MICROSECONDS)
                if (inputIndex >= 0) {
                    val size = extractor.readSampleData(inputBuffers[inputIndex]!!.apply { clear() }, 0)
                    inputDone = size < 0
                    if (inputDone) {
                        codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val outputIndex = codec.dequeueOutputBuffer(rawBufferInfo, TIMEOUT_IN_MICROSECONDS)
            if (outputIndex >= 0) {
                val data = ByteArray(rawBufferInfo.size)
                outputBuffers[outputIndex]!!.apply { position(rawBufferInfo.offset) }.get(data)
                codec.releaseOutputBuffer(outputIndex, false)
                outputDone = rawBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                block(rawBufferInfo, data)
                return !outputDone
            }
        }
        return false
    }

    fun release() {
        if (decoder.isInitialized()) {
            decoder.value.stop()
            decoder.value.release()
        }
        extractor.release()
    }

    companion object {
        private const val TIMEOUT_IN_MICROSECONDS = 10000L
        private const val DEFAULT_SAMPLE_BUFFER_SIZE = 1 shl 20
    }
}
