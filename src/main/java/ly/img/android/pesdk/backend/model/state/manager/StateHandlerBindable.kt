package ly.img.android.pesdk.backend.model.state.manager

import kotlin.properties.ReadOnlyProperty

/**
 * Something bound to a [StateHandler], whose models it reads.
 */
interface StateHandlerBindable {
    var stateHandler: StateHandler
}

/**
 * Delegate that resolves the model of type [T] from the handler bound at each read.
 */
inline fun <reified T : StateObservable> StateHandlerBindable.stateHandlerResolve() =
    ReadOnlyProperty<Any?, T> { _, _ -> stateHandler.getStateModel(T::class.java) }
