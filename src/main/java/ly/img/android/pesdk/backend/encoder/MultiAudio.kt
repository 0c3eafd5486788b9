package ly.img.android.pesdk.backend.encoder

import kotlin.math.roundToInt

object MultiAudio {
    /**
     * Mixes [overlay], scaled by [level], into [target], clipped to the 16-bit range.
     */
    @JvmStatic
    fun mixSample(target: ShortArray, overlay: ShortArray, level: Float) {
        for (i in target.indices) {
            target[i] = (target[i] + overlay[i] * level).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }
}
