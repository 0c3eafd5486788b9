/*
 * Checks in-place mixing of an overlay at a given level into a target, with clipping, leaving the
 * overlay unchanged.
 */
package ly.img.android.pesdk.backend.encoder

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class MultiAudioTest {
    @Test
    fun mixesAtLevelAndClips() {
        val target = shortArrayOf(100, 30000, -30000, 0)
        val overlay = shortArrayOf(50, 10000, -10000, 7)
        MultiAudio.mixSample(target, overlay, 0.5f)
        // 100 + 50 * 0.5 = 125; 30000 + 5000 clips to Short.MAX_VALUE; 0 + 7 * 0.5 = 3.5 comes out
        // as 4.
        assertArrayEquals(shortArrayOf(125, Short.MAX_VALUE, Short.MIN_VALUE, 4), target)
        assertArrayEquals(shortArrayOf(50, 10000, -10000, 7), overlay)
    }
}
