package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.AudioSource

/**
 * A part of the composition: its [audioSource] played from its start, placed on the composition's
 * timeline from [startInNanoseconds] for [durationInNanoseconds].
 */
class CompositionPart(
    val audioSource: AudioSource,
    val startInNanoseconds: Long,
    durationInNanoseconds: Long
) {
    val endInNanoseconds = startInNanoseconds + durationInNanoseconds

    /**
     * Maps a time on the composition's timeline to the part source's own time.
     */
    fun getInternalPresentationTimeInNano(globalTimeInNanoseconds: Long) = globalTimeInNanoseconds - startInNanoseconds

    /**
     * Maps the part source's own time to the composition's timeline.
     */
    fun getGlobalPresentationTimeInNano(internalTimeInNanoseconds: Long) = internalTimeInNanoseconds + startInNanoseconds
}
