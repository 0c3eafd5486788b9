/*
 * Supplies the trim settings model lazily: each invocation of this no-argument function asks the
 * bound state handler for it.
 */
package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * Resolves the [TrimSettings] model from the bound state handler.
 */
class AudioSourceMixPlayerSpecialStateHandlerResolve1(
    private val stateHandlerBindable: StateHandlerBindable
) : () -> StateObservable {
    /**
     * Nothing is cached; the handler is read when invoked, not when constructed.
     */
    override fun invoke(): StateObservable {
        return stateHandlerBindable.stateHandler
            .getStateModel(TrimSettings::class.java)
    }
}
