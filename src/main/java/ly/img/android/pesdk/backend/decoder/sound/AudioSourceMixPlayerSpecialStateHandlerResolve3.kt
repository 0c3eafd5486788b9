/*
 * Wraps the video composition settings lookup in a no-argument function that callers invoke when
 * needed.
 */
package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * Resolves the [VideoCompositionSettings] model from the bound state handler.
 */
class AudioSourceMixPlayerSpecialStateHandlerResolve3(
    private val stateHandlerBindable: StateHandlerBindable
) : () -> StateObservable {
    /**
     * Each call repeats the class-keyed lookup and returns the model typed only as
     * StateObservable.
     */
    override fun invoke(): StateObservable {
        return stateHandlerBindable.stateHandler
            .getStateModel(VideoCompositionSettings::class.java)
    }
}
