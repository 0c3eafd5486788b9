package ly.img.android.pesdk.utils

import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.MediaDecoder

/**
 * The PCM audio of [source], decoded through a [MediaDecoder] as it is read. Reads are expected to
 * go forward: a read before the data held decodes the source again from its start.
 */
class PCMAudioData(val source: AudioSource) {
    private var decoder: MediaDecoder? = null

    /**
     * Decoded samples, interleaved as in the source; the first belongs to source frame [firstFrame].
     */
    private var samples = ShortArray(0)
    private var sampleCount = 0
    private var firstFrame = 0L
    private var endOfStream = false

    /**
     * Fills [buffer] with the source's audio from [timeInNanoseconds] on, converted to [sampleRate]
     * and [channelCount], with silence where the source has none. Returns the time just after the
     * buffer.
     */
    @Synchronized
    fun readData(buffer: ShortArray, timeInNanoseconds: Long, sampleRate: Int, channelCount: Int): Long {
        val format = source.fetchFormatInfo()
        val frames = buffer.size / channelCount
        val startFrame = Math.floorDiv(timeInNanoseconds * sampleRate + NANOSECONDS_PER_SECOND / 2, NANOSECONDS_PER_SECOND)
        if (format == null) {
            buffer.fill(0)
        } else {
            val sourceChannels = format.channelCount
            for (frame in 0 until frames) {
                val sourceFrame = Math.floorDiv((startFrame + frame) * format.sampleRate, sampleRate.toLong())
                for (channel in 0 until channelCount) {
                    buffer[frame * channelCount + channel] = when {
                        sourceFrame < 0 -> 0
                        channelCount == 1 -> (0 until sourceChannels).sumOf { sample(sourceFrame, it, sourceChannels) } / sourceChannels
                        else -> sample(sourceFrame, channel % sourceChannels, sourceChannels)
                    }.toShort()
                }
            }
        }
        return Math.floorDiv((startFrame + frames) * NANOSECONDS_PER_SECOND + sampleRate - 1, sampleRate.toLong())
    }

    private fun sample(frame: Long, channel: Int, channels: Int): Int {
        if (frame < firstFrame) {
            release()
        }
        while (!endOfStream && frame >= firstFrame + sampleCount / channels) {
            decodeMore(frame, channels)
        }
        val index = (frame - firstFrame) * channels + channel
        return if (index < sampleCount) samples[index.toInt()].toInt() else 0
    }

    /**
     * Drops the samples before [frame] and appends the next decoded buffer.
     */
    private fun decodeMore(frame: Long, channels: Int) {
        val dropped = minOf(frame - firstFrame, (sampleCount / channels).toLong()).toInt() * channels
        samples.copyInto(samples, 0, dropped, sampleCount)
        sampleCount -= dropped
        firstFrame += dropped / channels

        val decoder = decoder ?: MediaDecoder(source.path, "audio/").also { decoder = it }
        endOfStream = !decoder.pullNextRawData { _, data ->
            val pcm = ByteBuffer.wrap(data).order(AudioSource.PCM_BYTE_ORDER).asShortBuffer()
            val count = pcm.remaining()
            if (sampleCount + count > samples.size) {
                samples = samples.copyOf(sampleCount + count)
            }
            pcm.get(samples, sampleCount, count)
            sampleCount += count
        }
    }

    /**
     * Releases the decoder and the data held; a later read decodes the source again.
     */
    @Synchronized
    fun release() {
        decoder?.release()
        decoder = null
        sampleCount = 0
        firstFrame = 0
        endOfStream = false
    }

    companion object {
        private const val NANOSECONDS_PER_SECOND = 1000000000L

        /**
         * The play time of [sizeInBytes] bytes of 16-bit PCM.
         */
        @JvmStatic
        fun bufferTimeInNanoseconds(sizeInBytes: Int, sampleRate: Int, channelCount: Int): Long =
            sizeInBytes / 2 / channelCount * NANOSECONDS_PER_SECOND / sampleRate

        @JvmStatic
        fun bufferTimeInNanoseconds(buffer: ShortArray, sampleRate: Int, channelCount: Int): Long =
            bufferTimeInNanoseconds(buffer.size * 2, sampleRate, channelCount)
    }
}
