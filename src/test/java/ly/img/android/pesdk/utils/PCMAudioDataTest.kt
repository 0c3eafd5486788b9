package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.pcmSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PCMAudioDataTest {
    // 600 mono samples at 22.05 kHz span three of the decoder's 512-byte buffers.
    private val mono = ShortArray(600) { (it + 1).toShort() }

    @Test
    fun convertsRateAndChannels() {
        val data = PCMAudioData(pcmSource("/mono.raw", mono, 22050, 1))
        val buffer = ShortArray(1200)
        data.readData(buffer, 0, 44100, 2)
        // Each mono sample fills two stereo frames at twice the rate.
        assertArrayEquals(ShortArray(1200) { mono[it / 4] }, buffer)

        val stereo = ShortArray(600) { (if (it % 2 == 0) it else it + 10).toShort() }
        val mixedDown = ShortArray(300)
        PCMAudioData(pcmSource("/stereo.raw", stereo, 44100, 2)).readData(mixedDown, 0, 44100, 1)
        assertArrayEquals(ShortArray(300) { ((stereo[2 * it] + stereo[2 * it + 1]) / 2).toShort() }, mixedDown)
    }

    @Test
    fun readsSilenceOutsideTheSourceAndReturnsTheTimeAfterTheBuffer() {
        val data = PCMAudioData(pcmSource("/mono.raw", mono, 22050, 1))
        val frameTime = 1000000000L / 22050
        val before = ShortArray(20)
        // The returned time is the exact start of the frame after the buffer, to the nanosecond.
        assertEquals(10 * 1e9 / 22050, data.readData(before, -10 * frameTime, 22050, 1).toDouble(), 1.0)
        assertArrayEquals(ShortArray(20) { if (it < 10) 0 else mono[it - 10] }, before)

        val after = ShortArray(20)
        data.readData(after, 590 * frameTime, 22050, 1)
        assertArrayEquals(ShortArray(20) { if (it < 10) mono[590 + it] else 0 }, after)

        // Reads that go on from the returned time continue the source without gap or repeat, also
        // after a read further on.
        val first = ShortArray(333)
        val second = ShortArray(267)
        data.readData(second, data.readData(first, 0, 22050, 1), 22050, 1)
        assertArrayEquals(mono, first + second)
    }

    @Test
    fun unreadableSourceGivesSilence() {
        val source = AudioSource("/missing.raw")
        assertNull(source.fetchFormatInfo())
        val buffer = ShortArray(4) { 7 }
        PCMAudioData(source).readData(buffer, 0, 44100, 2)
        assertArrayEquals(ShortArray(4), buffer)
    }
}
