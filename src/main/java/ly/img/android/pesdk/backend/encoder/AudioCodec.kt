package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaFormat

/**
 * An audio encoder made from [format], which takes 16-bit PCM through its input buffers.
 */
class AudioCodec(val format: MediaFormat) {
    val native: MediaCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
        configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    private var lastPresentationTimeUs = 0L

    fun start() = native.start()

    fun stop() = native.stop()

    fun release() = native.release()

    fun dequeueInputBuffer(timeoutUs: Long) = native.dequeueInputBuffer(timeoutUs)

    fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        lastPresentationTimeUs = presentationTimeUs
        native.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }

    /**
     * An encoder fed through buffers has no end-of-stream call of its own: an empty input buffer
     * carries the flag.
     */
    fun signalEndOfInputStream() {
        val index = native.dequeueInputBuffer(TIMEOUT_IN_MICROSECONDS)
        if (index >= 0) {
            queueInputBuffer(index, 0, 0, lastPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
    }

    fun dequeueOutputBuffer(bufferInfo: MediaCodec.BufferInfo, timeoutUs: Long) =
        native.dequeueOutputBuffer(bufferInfo, timeoutUs)

    fun releaseOutputBuffer(index: Int, render: Boolean) = native.releaseOutputBuffer(index, render)

    companion object {
        private const val TIMEOUT_IN_MICROSECONDS = 500000L
    }
}
