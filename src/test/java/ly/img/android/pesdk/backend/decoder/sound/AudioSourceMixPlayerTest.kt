package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.RecordingAudioTrack
import ly.img.android.pesdk.RecordingAudioTrack.Companion.awaitEnd
import ly.img.android.pesdk.RecordingAudioTrack.Companion.awaitSilence
import ly.img.android.pesdk.RecordingAudioTrack.Companion.next
import ly.img.android.pesdk.TimedMediaExtractor
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.pcmSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class, TimedMediaExtractor::class])
class AudioSourceMixPlayerTest {
    private val ms = 1000000L

    // The player writes buffers of 512 samples: 256 stereo frames, 5804988 ns at 44.1 kHz.
    private val bufferTime = 5804988L

    private fun assertEnded() = awaitEnd("AudioSourceMixPlayer decoder")

    @Test
    fun playsTheCompositionInStepWithThePreview() {
        RecordingAudioTrack.writes.clear()
        val openExtractors = TimedMediaExtractor.open.get()
        val stateHandler = StateHandler()
        // Two parts of 100 ms with sources of different slopes, and an overlay at level 0.5.
        stateHandler.getStateModel(VideoCompositionSettings::class.java).apply {
            addPart(pcmSource("/a.raw", ShortArray(8820) { (it + 1).toShort() }, 44100, 2), 100 * ms)
            addPart(pcmSource("/b.raw", ShortArray(8820) { (-2 * (it + 1)).toShort() }, 44100, 2), 100 * ms)
        }
        stateHandler.getStateModel(AudioOverlaySettings::class.java).apply {
            audioOverlay = AudioOverlaySettings.AudioOverlay(pcmSource("/overlay.raw", ShortArray(12000) { (2 * (it + 1)).toShort() }, 44100, 2))
            audioLevel = 0.5f
            startInNanoseconds = 20 * ms
        }
        val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)
        trimSettings.startTimeInNanoseconds = 10 * ms
        val videoState = stateHandler.getStateModel(VideoState::class.java)
        fun preview(time: Long, frameTime: Long = time) {
            videoState.framePresentationTimeInNano = frameTime
            videoState.previewPlayTimeInNano = time
        }

        val player = AudioSourceMixPlayer(stateHandler)
        preview(10 * ms)
        player.play()
        // At 10 ms: part a from sample 882, plus half the overlay read at 10 - 10 + 20 ms, sample 1764.
        val first = next()
        preview(10 * ms + bufferTime)
        assertArrayEquals(ShortArray(1024) { (2648 + 2 * it).toShort() }, first + next())

        // A jump of more than a buffer resyncs to the frame time: part b at 10 ms, overlay at 120 ms.
        preview(112 * ms, 110 * ms)
        assertArrayEquals(ShortArray(512) { (8819 - it).toShort() }, next())

        // Each pause is checked with a preview time that moves while paused, and again after the
        // resume: a pass of the loop that began before the pause may still write once.
        fun pausesAndResumes(at: Long, pause: () -> Unit, resume: () -> Unit) {
            pause()
            preview(at)
            awaitSilence()
            resume()
            preview(at + 5 * ms)
            next()
        }
        pausesAndResumes(120 * ms, { trimSettings.isMuted = true }, { trimSettings.isMuted = false })
        pausesAndResumes(130 * ms, { stateHandler.dispatchEvent("EditorShowState.PAUSE") }, { stateHandler.dispatchEvent("EditorShowState.RESUME") })
        pausesAndResumes(140 * ms, player::pause, player::play)

        stateHandler.dispatchEvent("EditorShowState.SHUTDOWN")
        assertEnded()
        player.play()
        preview(150 * ms)
        next()

        player.stop()
        assertEnded()
        assertEquals(openExtractors, TimedMediaExtractor.open.get())

        player.release()
        player.play()
        preview(160 * ms)
        next()
        // Released: the editor's pause no longer reaches the player, which goes on writing.
        stateHandler.dispatchEvent("EditorShowState.PAUSE")
        preview(170 * ms)
        next()
        preview(180 * ms)
        next()
        player.stop()
        assertEnded()
    }
}
