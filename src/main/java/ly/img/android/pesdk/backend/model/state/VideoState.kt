package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The times of the video preview, written by the preview as it plays.
 */
class VideoState : StateObservable() {
    @Volatile
    var previewPlayTimeInNano = 0L

    /**
     * The presentation time of the frame the preview shows.
     */
    @Volatile
    var framePresentationTimeInNano = 0L
}
