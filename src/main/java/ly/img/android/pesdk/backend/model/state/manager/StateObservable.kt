package ly.img.android.pesdk.backend.model.state.manager

/**
 * Base of every state model. A model belongs to the [StateHandler] that created it and dispatches
 * its events through that handler.
 */
abstract class StateObservable {
    internal var stateHandler: StateHandler? = null

    /**
     * Dispatches the event "<ModelClass>.<[event]>" to the listeners of this model's handler.
     */
    protected fun dispatchEvent(event: String) {
        stateHandler?.dispatchEvent("${javaClass.simpleName}.$event")
    }
}
