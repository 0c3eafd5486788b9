package ly.img.android.pesdk

import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.pesdk.backend.decoder.AudioSource
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Serves [bytes] as the only track of the media file at [path], with the given [format].
 */
fun serveTrack(path: String, format: MediaFormat, bytes: ByteArray) =
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes)

fun pcmBytes(samples: ShortArray): ByteArray = ByteBuffer.allocate(samples.size * 2)
    .order(AudioSource.PCM_BYTE_ORDER).apply { asShortBuffer().put(samples) }.array()

fun shortsOf(bytes: ByteArray): ShortArray = ShortArray(bytes.size / 2).also {
    ByteBuffer.wrap(bytes).order(AudioSource.PCM_BYTE_ORDER).asShortBuffer().get(it)
}

/**
 * Serves [samples] as the 16-bit PCM audio track of a media file at [path].
 */
fun pcmSource(path: String, samples: ShortArray, sampleRate: Int, channelCount: Int): AudioSource {
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channelCount)
    format.setLong(MediaFormat.KEY_DURATION, samples.size / channelCount * 1000000L / sampleRate)
    serveTrack(path, format, pcmBytes(samples))
    return AudioSource(path)
}

/**
 * The audio device: records each buffer written to any AudioTrack, taking a millisecond per write
 * as a device's blocking write would.
 */
@Implements(AudioTrack::class)
class RecordingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        writes.add(data.copyOfRange(offset, offset + size))
        Thread.sleep(1)
        return size
    }

    companion object {
        val writes = LinkedBlockingQueue<ShortArray>()

        fun next(): ShortArray = writes.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("nothing written")

        /**
         * Waits until no write arrives for [quietMillis]; fails if writes go on.
         */
        fun awaitSilence(quietMillis: Long = 300) {
            repeat(20) {
                if (writes.poll(quietMillis, TimeUnit.MILLISECONDS) == null) return
                writes.clear()
            }
            throw AssertionError("writes go on")
        }

        /**
         * Waits until the thread named [name] has ended, then until the writes have stopped.
         */
        fun awaitEnd(name: String) {
            fun runs() = Thread.getAllStackTraces().keys.any { it.name == name && it.isAlive }
            repeat(100) { if (runs()) Thread.sleep(50) }
            if (runs()) throw AssertionError("$name goes on")
            awaitSilence()
        }
    }
}

/**
 * The extractor, counting the open ones and giving each sample the time and key-frame flag that
 * Robolectric leaves at 0: sample n is at n * [sampleDurationUs], a key frame when n is in
 * [keyFrames].
 */
@Implements(MediaExtractor::class)
class TimedMediaExtractor : ShadowMediaExtractor() {
    private var sampleIndex = 0L

    @Implementation
    override fun setDataSource(path: String) {
        super.setDataSource(path)
        open.incrementAndGet()
    }

    @Implementation
    protected fun release() {
        open.decrementAndGet()
    }

    @Implementation
    override fun advance() = super.advance().also { if (it) sampleIndex++ }

    @Implementation
    protected fun getSampleTime() = sampleIndex * sampleDurationUs

    @Implementation
    protected fun getSampleFlags() = if (sampleIndex in keyFrames) MediaExtractor.SAMPLE_FLAG_SYNC else 0

    companion object {
        val open = AtomicInteger()
        var sampleDurationUs = 0L
        var keyFrames = setOf<Long>()
    }
}

/**
 * The codec: as on a device, signalEndOfInputStream serves only a codec fed through an input
 * surface, and the tests feed codecs through buffers.
 */
@Implements(MediaCodec::class)
class BufferInputMediaCodec : ShadowMediaCodec() {
    @Implementation
    protected fun signalEndOfInputStream(): Unit = throw IllegalStateException()
}

/**
 * The muxer, recording the time and flags of each sample it writes to the file.
 */
@Implements(MediaMuxer::class)
class RecordingMediaMuxer : ShadowMediaMuxer() {
    class Sample(val track: Int, val presentationTimeUs: Long, val flags: Int)

    @RealObject
    private lateinit var muxer: MediaMuxer

    @Implementation
    protected fun writeSampleData(track: Int, buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        samples.add(Sample(track, bufferInfo.presentationTimeUs, bufferInfo.flags))
        reflector(Writer::class.java, muxer).writeSampleData(track, buffer, bufferInfo)
    }

    @ForType(MediaMuxer::class)
    interface Writer {
        @Direct
        fun writeSampleData(track: Int, buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo)
    }

    companion object {
        val samples = ArrayList<Sample>()
    }
}
