/*
 * Exercises the native codec encoder on shadowed extractors, codecs and a recording muxer. The
 * cases are: re-encoding a time range of a raw track, copying encoded samples from a key frame
 * with and without a limit, copying a track that has no key frame, and swapping the codec while
 * the source stays open. Served tracks are split into samples of a fixed duration set in setUp.
 * The tests compare each written sample's track, time and flags, along with the bytes that end up
 * in the output file.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.File
import kotlin.concurrent.thread
import ly.img.android.pesdk.BufferInputMediaCodec
import ly.img.android.pesdk.RecordingMediaMuxer
import ly.img.android.pesdk.TimedMediaExtractor
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.serveTrack
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaMuxer::class, TimedMediaExtractor::class, BufferInputMediaCodec::class])
class NativeCodecEncoderTest {
    private val ms = 1000000L
    /**
     * Read as a raw track, 5120 bytes are ten samples of 512 bytes; the video track takes the
     * first 1000 bytes as ten samples of 100.
     */
    private val bytes = ByteArray(5120) { (it * 7).toByte() }
    private val file = File.createTempFile("export", ".mp4")
    private val eos = MediaCodec.BUFFER_FLAG_END_OF_STREAM

    @Before
    fun setUp() {
        RecordingMediaMuxer.samples.clear()
        // Each served sample lasts 10 ms, so sample n lies at n * 10 ms.
        TimedMediaExtractor.sampleDurationUs = 10000
        // No sample is a key frame unless a test sets some.
        TimedMediaExtractor.keyFrames = emptySet()
        // Ten encoded video samples of 100 bytes, 10 ms apart.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100)
        serveTrack("/video.mp4", format, bytes.copyOf(1000))
    }

    private fun audioEncoder() = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
        configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    private fun videoCopyEncoder(muxer: NativeMediaMuxer) =
        NativeCodecEncoder(muxer, MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC), copySource = MediaDecoder("/video.mp4", "video/"))

    /**
     * Polls for up to 5 s until any written sample carries the end-of-stream flag.
     */
    private fun awaitEndOfStream() {
        repeat(100) { if (RecordingMediaMuxer.samples.none { it.flags and eos != 0 }) Thread.sleep(50) }
    }

    @Test
    fun reEncodesTheTimeRange() {
        // Ten raw samples of 512 bytes, 10 ms apart; the range is 25 to 60 ms.
        serveTrack("/raw.mp4", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2), bytes)
        val openExtractors = TimedMediaExtractor.open.get()
        val muxer = NativeMediaMuxer(file.path)
        val encoder = NativeCodecEncoder(muxer, audioEncoder(), 25 * ms, 60 * ms, MediaDecoder("/raw.mp4", "audio/"))
        encoder.start()
        encoder.decodeSource(35 * ms, true)
        awaitEndOfStream()
        encoder.stop()
        muxer.release()

        // Samples 3 to 6, at 30 to 60 ms, fall in the range and come out shifted back by its 25 ms
        // start; the sample at 20 ms lies before the range.
        assertEquals(listOf(5000L, 15000L, 25000L, 35000L), RecordingMediaMuxer.samples.map { it.presentationTimeUs })
        assertEquals(listOf(0, 0, 0, eos), RecordingMediaMuxer.samples.map { it.flags })
        assertArrayEquals(bytes.copyOfRange(3 * 512, 7 * 512), file.readBytes())
        assertEquals(openExtractors, TimedMediaExtractor.open.get())
    }

    @Test
    fun copiesSamplesFromTheFirstKeyFrame() {
        // Key frames at 2, 5 and 8.
        TimedMediaExtractor.keyFrames = setOf(2L, 5L, 8L)
        val muxer = NativeMediaMuxer(file.path)
        val limited = videoCopyEncoder(muxer)
        val whole = videoCopyEncoder(muxer)
        limited.startCopyMode()
        // A second call adds no track: only tracks 0 and 1 appear in the samples below.
        limited.startCopyMode()
        // Before the second encoder has entered copy mode, a copy call returns 0.
        assertEquals(0L, limited.copySourceSample(60 * ms))
        whole.startCopyMode()

        // Copying starts at key frame 2, at 20 ms. The sample at 60 ms meets the limit: it is
        // written with the end-of-stream flag and the call returns -1, as does every call after
        // it.
        assertEquals(listOf(20 * ms, 30 * ms, 40 * ms, 50 * ms, -1L), List(5) { limited.copySourceSample(60 * ms) })
        assertEquals(-1L, limited.copySourceSample(60 * ms))
        // Without a limit it copies samples 2 to 9 and then returns -1.
        assertEquals(List(8) { (it + 2) * 10 * ms } + -1L, List(9) { whole.copySourceSample() })
        muxer.release()

        val samples = RecordingMediaMuxer.samples
        assertEquals(List(5) { 0 } + List(9) { 1 }, samples.map { it.track })
        assertEquals(listOf(20000L, 30000L, 40000L, 50000L, 60000L), samples.take(5).map { it.presentationTimeUs })
        // Flag 1 marks the key frames 2 and 5.
        assertEquals(listOf(1, 0, 0, 1, eos), samples.take(5).map { it.flags })
        assertEquals(eos, samples.last().flags)
        // The limited copy holds samples 2 to 6 and the unlimited one samples 2 to 9; the
        // unlimited end-of-stream sample adds no bytes.
        assertArrayEquals(bytes.copyOfRange(200, 700) + bytes.copyOfRange(200, 1000), file.readBytes())
    }

    @Test
    fun copyWithoutKeyFrameEndsAtTheEndOfStream() {
        val muxer = NativeMediaMuxer(file.path)
        val encoder = videoCopyEncoder(muxer)
        encoder.startCopyMode()
        var copied = 0L
        // A daemon thread with a 5 s join bounds the wait in case the call blocks.
        thread(isDaemon = true) { copied = encoder.copySourceSample() }.join(5000)
        assertEquals(-1L, copied)
        muxer.release()
        assertEquals(listOf(eos), RecordingMediaMuxer.samples.map { it.flags })
    }

    @Test
    fun hotChangedCodecReachesTheMuxer() {
        // Robolectric's codec reports its output format at the first poll, before any input; an
        // unconfigured first codec stands for one that has produced nothing yet.
        serveTrack("/raw.mp4", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2), bytes)
        val openExtractors = TimedMediaExtractor.open.get()
        val muxer = NativeMediaMuxer(file.path)
        // The first codec is never configured; the 0 to 90 ms range covers all ten raw samples.
        val encoder = NativeCodecEncoder(muxer, MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC), 0, 90 * ms, MediaDecoder("/raw.mp4", "audio/"))
        encoder.start()
        encoder.hotChangeCodec(audioEncoder())
        // The source stays open and goes on into the new codec.
        assertEquals(openExtractors + 1, TimedMediaExtractor.open.get())
        encoder.decodeSource(Long.MAX_VALUE)
        awaitEndOfStream()
        encoder.stop()
        muxer.release()
        // Every raw sample reaches the file through the codec swapped in.
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(openExtractors, TimedMediaExtractor.open.get())
    }
}
