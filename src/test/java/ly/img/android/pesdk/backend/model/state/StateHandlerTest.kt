/*
 * Checks three parts of the state handler: how it routes events to annotated listener methods, how
 * it looks up one model per class through a bound object and the resolve helpers, and how
 * composition parts map times. Events reach a registered object's @OnEvent methods by name until
 * it is unregistered. Models are created once per handler and resolved from whichever handler the
 * bound object holds when read.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayerSpecialStateHandlerResolve1
import ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayerSpecialStateHandlerResolve2
import ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayerSpecialStateHandlerResolve3
import ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayerSpecialStateHandlerResolve4
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class StateHandlerTest {
    /**
     * Records each call by name so the test can compare the order of events received.
     */
    class Listener {
        val calls = ArrayList<String>()

        /**
         * With doInitCall = false, registration does not call it; it runs on either of its two
         * events.
         */
        @OnEvent(value = ["TrimSettings.MUTE_STATE", "EditorShowState.PAUSE"], doInitCall = false)
        fun onMuteOrPause() {
            calls.add("muteOrPause")
        }

        /**
         * With doInitCall = true, registering the listener calls it once straight away, which
         * gives the first "resume".
         */
        @OnEvent(value = ["EditorShowState.RESUME"], doInitCall = true)
        fun onResume() {
            calls.add("resume")
        }
    }

    /**
     * The delegate resolves from the current stateHandler on each read, so reassigning the handler
     * switches the model it returns.
     */
    class Bound(override var stateHandler: StateHandler) : StateHandlerBindable {
        val trim: TrimSettings by stateHandlerResolve()
    }

    @Test
    fun eventsReachTheMethodsOfTheirNameUntilUnregistered() {
        val handler = StateHandler()
        val listener = Listener()
        handler.registerSettingsEventListener(listener)
        assertEquals(listOf("resume"), listener.calls)

        // Setting isMuted dispatches the mute event; SHUTDOWN has no listening method and adds no
        // call.
        handler.getStateModel(TrimSettings::class.java).isMuted = true
        handler.dispatchEvent("EditorShowState.PAUSE")
        handler.dispatchEvent("EditorShowState.SHUTDOWN")
        assertEquals(listOf("resume", "muteOrPause", "muteOrPause"), listener.calls)

        handler.unregisterSettingsEventListener(listener)
        handler.dispatchEvent("EditorShowState.RESUME")
        assertEquals(3, listener.calls.size)
    }

    @Test
    fun resolvesOneModelPerClassFromTheBoundHandler() {
        val first = StateHandler()
        val second = StateHandler()
        assertSame(first.getStateModel(TrimSettings::class.java), first.getStateModel(TrimSettings::class.java))

        val bound = Bound(first)
        assertSame(first.getStateModel(TrimSettings::class.java), bound.trim)
        // Invoking each resolve helper on the bound object gives the same instance as the
        // handler's own lookup, for TrimSettings, VideoState, VideoCompositionSettings and
        // AudioOverlaySettings in turn.
        assertSame(first.getStateModel(TrimSettings::class.java), AudioSourceMixPlayerSpecialStateHandlerResolve1(bound)())
        bound.stateHandler = second
        assertSame(second.getStateModel(TrimSettings::class.java), bound.trim)
        assertSame(second.getStateModel(TrimSettings::class.java), AudioSourceMixPlayerSpecialStateHandlerResolve1(bound)())
        assertSame(second.getStateModel(VideoState::class.java), AudioSourceMixPlayerSpecialStateHandlerResolve2(bound)())
        assertSame(second.getStateModel(VideoCompositionSettings::class.java), AudioSourceMixPlayerSpecialStateHandlerResolve3(bound)())
        assertSame(second.getStateModel(AudioOverlaySettings::class.java), AudioSourceMixPlayerSpecialStateHandlerResolve4(bound)())
    }

    @Test
    fun compositionPartsLieEndToEnd() {
        val composition = VideoCompositionSettings()
        val a = AudioSource("/a")
        val b = AudioSource("/b")
        // Parts lie end to end: a covers 0 to 999 and b covers 1000 to 1499, so 1500 and -1 belong
        // to no part.
        composition.addPart(a, 1000)
        composition.addPart(b, 500)
        assertSame(a, composition.getPart(999)!!.audioSource)
        val part = composition.getPart(1000)!!
        assertSame(b, part.audioSource)
        // Internal time is the global time less the part's start, 1200 - 1000 = 200, and the
        // global time adds the start back.
        assertEquals(200L, part.getInternalPresentationTimeInNano(1200))
        assertEquals(1200L, part.getGlobalPresentationTimeInNano(200))
        assertNull(composition.getPart(1500))
        assertNull(composition.getPart(-1))
    }
}
