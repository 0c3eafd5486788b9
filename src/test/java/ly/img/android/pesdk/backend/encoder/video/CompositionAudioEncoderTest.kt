/*
 * Drives the composition audio encoder over a trimmed two-part composition with an overlay, first
 * up to a target time and then to the end. The recording muxer keeps every written sample, and the
 * timed extractor counts open extractors. With these the test checks how many buffers each step
 * writes, their times and flags, the mixed PCM in the file, and that stop() closes every source.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.File
import ly.img.android.pesdk.RecordingMediaMuxer
import ly.img.android.pesdk.TimedMediaExtractor
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.pcmSource
import ly.img.android.pesdk.shortsOf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaMuxer::class, TimedMediaExtractor::class])
class CompositionAudioEncoderTest {
    private val ms = 1000000L

    @Test
    fun encodesTheCompositionFromStartToEnd() {
        RecordingMediaMuxer.samples.clear()
        // Count of extractors open before the test; stop() must bring it back to this value.
        val openExtractors = TimedMediaExtractor.open.get()
        val a = ShortArray(8820) { (it + 1).toShort() }
        val b = ShortArray(8820) { (-2 * (it + 1)).toShort() }
        // The overlay is longer than the parts, so the index sample + 882 used below stays inside
        // it for all 35 buffers: the largest is 2234 * 2 + 8959 + 882 = 14309.
        val overlay = ShortArray(14400) { (2 * (it + 1)).toShort() }
        val stateHandler = StateHandler()
        stateHandler.getStateModel(VideoCompositionSettings::class.java).apply {
            addPart(pcmSource("/a.raw", a, 44100, 2), 100 * ms)
            addPart(pcmSource("/b.raw", b, 44100, 2), 100 * ms)
        }
        stateHandler.getStateModel(AudioOverlaySettings::class.java).apply {
            audioOverlay = AudioOverlaySettings.AudioOverlay(pcmSource("/overlay.raw", overlay, 44100, 2))
            audioLevel = 0.5f
            startInNanoseconds = 20 * ms
        }
        stateHandler.getStateModel(TrimSettings::class.java).startTimeInNanoseconds = 10 * ms

        // The codec takes 128 stereo frames a buffer; starting at frame 2234, the 18th buffer
        // starts where part b does, at frame 4410 (100 ms).
        val startAt = 2234 * 1000000000L / 44100
        // 150 ms on the composition is frame 6615, which lies in the 35th buffer after frame 2234:
        // that buffer starts at 2234 + 34 * 128 = 6586.
        val endAt = 150 * ms
        val file = File.createTempFile("export", ".mp4")
        val muxer = NativeMediaMuxer(file.path)
        val codec = AudioCodec(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
        val encoder = CompositionAudioEncoder(stateHandler, muxer, codec, startAt, endAt)
        assertFalse(muxer.muxerStarted)
        encoder.start()
        // The target is a time on the composition: up to 99 ms, the 17 buffers before part b.
        encoder.decodeSource(99 * ms)
        // Polls for up to 5 s until 17 samples arrive; the extra 200 ms gives any buffer past the
        // target time a chance to appear, so the exact count shows that encoding holds there.
        repeat(100) { if (RecordingMediaMuxer.samples.size < 17) Thread.sleep(50) }
        Thread.sleep(200)
        assertEquals(17, RecordingMediaMuxer.samples.size)
        // Long.MAX_VALUE lets decoding go on until the encoder reports done.
        encoder.decodeSource(Long.MAX_VALUE)
        repeat(100) { if (!encoder.audioEncoderDone) Thread.sleep(50) }
        assertTrue(encoder.audioEncoderDone)
        assertTrue(muxer.muxerStarted)
        encoder.signalEndOfInputStream()
        encoder.stop()
        muxer.release()
        // stop() released the codec together with the PCM data, whose extractors are closed.
        assertEquals(openExtractors, TimedMediaExtractor.open.get())

        // 35 buffers reach 150 ms: part a, then part b, each with half the overlay read at
        // time - 10 ms + 20 ms, 441 frames further on.
        val expected = ShortArray(35 * 256) {
            // Index into the interleaved stereo samples: frame 2234 is sample 4468, and part b
            // begins at sample 8820, frame 4410.
            val sample = 2234 * 2 + it
            ((if (sample < 8820) a[sample] else b[sample - 8820]) + overlay[sample + 882] / 2).toShort()
        }
        assertArrayEquals(expected, shortsOf(file.readBytes()))
        val samples = RecordingMediaMuxer.samples
        // Times count from startAt, and each 128-frame buffer adds 128 / 44100 s = 2902.49 µs,
        // written as 2902.
        assertEquals(0L, samples[0].presentationTimeUs)
        assertEquals(2902L, samples[1].presentationTimeUs)
        // Every buffer is written without flags except the last, which carries end of stream.
        assertEquals(List(34) { 0 } + MediaCodec.BUFFER_FLAG_END_OF_STREAM, samples.map { it.flags })
    }
}
