package ly.img.android.pesdk.backend.decoder

import android.media.MediaFormat
import java.nio.ByteOrder

/**
 * Where PCM audio comes from: the audio track of the media file at [path], read with
 * MediaExtractor and decoded with MediaCodec through a [MediaDecoder].
 */
class AudioSource(val path: String) {

    class FormatInfo(val sampleRate: Int, val channelCount: Int, val durationInNanoseconds: Long)

    private val formatInfo: FormatInfo? by lazy {
        try {
            val decoder = MediaDecoder(path, "audio/")
            val format = try {
                decoder.streamingFormat()
            } finally {
                decoder.release()
            }
            FormatInfo(
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                format.getLong(MediaFormat.KEY_DURATION) * 1000
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the sample rate, channel count and duration of the audio track, or null when the
     * source cannot be read.
     */
    fun fetchFormatInfo(): FormatInfo? = formatInfo

    companion object {
        /**
         * Codecs hold 16-bit PCM in the platform's native byte order.
         */
        @JvmField
        val PCM_BYTE_ORDER: ByteOrder = ByteOrder.nativeOrder()
    }
}
