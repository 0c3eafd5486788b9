/*
 * Provides the audio overlay settings model through a no-argument function, resolved from the
 * bound state handler only when invoked.
 */
package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * Resolves the [AudioOverlaySettings] model from the bound state handler.
 */
class AudioSourceMixPlayerSpecialStateHandlerResolve4(
    private val stateHandlerBindable: StateHandlerBindable
) : () -> StateObservable {
    override fun invoke(): StateObservable {
        // The model is keyed by its class and returned typed only as StateObservable.
        return stateHandlerBindable.stateHandler
            .getStateModel(AudioOverlaySettings::class.java)
    }
}
