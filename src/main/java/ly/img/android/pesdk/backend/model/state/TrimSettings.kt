package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The trim of the composition and whether its audio is muted.
 */
class TrimSettings : StateObservable() {
    /**
     * A change dispatches "TrimSettings.MUTE_STATE".
     */
    var isMuted = false
        set(value) {
            if (field != value) {
                field = value
                dispatchEvent("MUTE_STATE")
            }
        }

    /**
     * Where the trimmed range starts on the composition's timeline.
     */
    var startTimeInNanoseconds = 0L
}
