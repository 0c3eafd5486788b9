package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.RecordingAudioTrack
import ly.img.android.pesdk.RecordingAudioTrack.Companion.awaitEnd
import ly.img.android.pesdk.RecordingAudioTrack.Companion.awaitSilence
import ly.img.android.pesdk.RecordingAudioTrack.Companion.next
import ly.img.android.pesdk.pcmSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class AudioSourcePlayerTest {
    // 1500 stereo frames at 44.1 kHz: about three of the player's 1024-sample buffers.
    private val first = ShortArray(3000) { (it + 1).toShort() }
    private val second = ShortArray(3000) { (-it - 1).toShort() }

    @Before
    fun clear() = RecordingAudioTrack.writes.clear()

    private fun stopAndWait(player: AudioSourcePlayer) {
        player.stop()
        awaitEnd("AudioSourcePlayer decoder")
    }

    @Test
    fun playsPausesSwitchesLoopsAndStops() {
        val player = AudioSourcePlayer()
        player.audioSource = pcmSource("/first.raw", first, 44100, 2)
        // In order, then silence up to the end of the last buffer, then from the start again.
        assertArrayEquals(first + ShortArray(72) + first.copyOf(1024), next() + next() + next() + next())

        player.pause()
        awaitSilence()
        player.play()
        next()
        player.onAppPause()
        awaitSilence()
        player.onAppResume()
        next()

        player.audioSource = null
        awaitSilence()
        player.audioSource = pcmSource("/second.raw", second, 44100, 2)
        assertArrayEquals(second.copyOf(1024), next())

        stopAndWait(player)
        player.play()
        // It goes on with the second source, where it stopped; the buffer may reach into the silence.
        val resumed = next()
        assertTrue(resumed.any { it < 0 } && resumed.none { it > 0 })
        stopAndWait(player)
    }

    @Test
    fun playsWhenStartedLater() {
        val player = AudioSourcePlayer(shouldPlay = false)
        player.audioSource = pcmSource("/first.raw", first, 44100, 2)
        player.play()
        assertArrayEquals(first.copyOf(1024), next())
        stopAndWait(player)
    }
}
