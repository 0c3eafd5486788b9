package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The audio mixed over the composition: its source, where it starts and its level.
 */
class AudioOverlaySettings : StateObservable() {
    var audioOverlay: AudioOverlay? = null

    /**
     * The overlay's own time at the start of the trimmed composition.
     */
    var startInNanoseconds = 0L

    /**
     * The factor the overlay's samples are scaled by when mixed.
     */
    var audioLevel = 1f

    class AudioOverlay(val audioSource: AudioSource)
}
