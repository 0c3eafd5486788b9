package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The parts of the composition, laid end to end on its timeline.
 */
class VideoCompositionSettings : StateObservable() {
    private val parts = CopyOnWriteArrayList<CompositionPart>()

    /**
     * Appends a part that plays [audioSource] from its start for [durationInNanoseconds].
     */
    @Synchronized
    fun addPart(audioSource: AudioSource, durationInNanoseconds: Long) {
        parts.add(CompositionPart(audioSource, parts.lastOrNull()?.endInNanoseconds ?: 0L, durationInNanoseconds))
    }

    /**
     * Returns the part that covers [globalTimeInNanoseconds], or null if none does.
     */
    fun getPart(globalTimeInNanoseconds: Long): CompositionPart? = parts.firstOrNull {
        globalTimeInNanoseconds >= it.startInNanoseconds && globalTimeInNanoseconds < it.endInNanoseconds
    }
}
