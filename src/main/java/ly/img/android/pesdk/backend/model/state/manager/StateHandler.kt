package ly.img.android.pesdk.backend.model.state.manager

import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.annotations.OnEvent

/**
 * Holds one state model per class and calls the [OnEvent] methods of its registered listeners
 * when an event of their name is dispatched.
 */
class StateHandler {
    private val models = HashMap<Class<*>, StateObservable>()
    private val listeners = CopyOnWriteArrayList<Any>()

    /**
     * Returns the model of the given class, created on the first request and bound to this handler.
     */
    @Synchronized
    fun <T : StateObservable> getStateModel(type: Class<T>): T = type.cast(models.getOrPut(type) {
        type.getDeclaredConstructor().newInstance().also { it.stateHandler = this }
    })

    fun registerSettingsEventListener(listener: Any) {
        if (listeners.addIfAbsent(listener)) {
            listener.eventMethods().filter { it.second.doInitCall }.forEach { it.first.invoke(listener) }
        }
    }

    fun unregisterSettingsEventListener(listener: Any) {
        listeners.remove(listener)
    }

    /**
     * Calls every registered listener's methods that are annotated with [OnEvent] for [event].
     */
    fun dispatchEvent(event: String) {
        for (listener in listeners) {
            listener.eventMethods().filter { event in it.second.value }.forEach { it.first.invoke(listener) }
        }
    }

    private fun Any.eventMethods(): List<Pair<Method, OnEvent>> =
        javaClass.methods.mapNotNull { method -> method.getAnnotation(OnEvent::class.java)?.let { method to it } }
}
