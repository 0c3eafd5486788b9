/*
 * Supplies the video state model as a no-argument function, looking it up by class in the bound
 * handler.
 */
package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * Resolves the [VideoState] model from the bound state handler.
 */
class AudioSourceMixPlayerSpecialStateHandlerResolve2(
    private val stateHandlerBindable: StateHandlerBindable
) : () -> StateObservable {
    override fun invoke(): StateObservable {
        // The handler is read from the bindable when invoked, not at construction.
        return stateHandlerBindable.stateHandler
            .getStateModel(VideoState::class.java)
    }
}
