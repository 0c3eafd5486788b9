package ly.img.android.pesdk.utils

import kotlin.concurrent.thread

/**
 * Holds one lazily created instance. [value] creates it when absent, and finalizes and recreates
 * it when [verify] returns true for the held one.
 */
class SingletonReference<T>(
    private val verify: (T) -> Boolean = { false },
    private val finalize: (T) -> Unit = {},
    private val create: () -> T
) {
    @Volatile
    private var instance: Any? = EMPTY

    @Suppress("UNCHECKED_CAST")
    val value: T
        @Synchronized get() {
            if (instance !== EMPTY && verify(instance as T)) {
                forceDestroy()
            }
            if (instance === EMPTY) {
                instance = create()
            }
            return instance as T
        }

    @Suppress("UNCHECKED_CAST")
    val ifExists: T?
        get() = instance.takeIf { it !== EMPTY } as T?

    fun exists() = instance !== EMPTY

    /**
     * Removes the instance, if there is one, and finalizes it with [block].
     */
    @Suppress("UNCHECKED_CAST")
    fun destroy(block: (T) -> Unit) {
        val removed = synchronized(this) { instance.also { instance = EMPTY } }
        if (removed !== EMPTY) {
            block(removed as T)
        }
    }

    /**
     * Removes the instance and finalizes it, at once or, unless [instant], on a thread of its own.
     */
    fun forceDestroy(instant: Boolean = true) = destroy {
        if (instant) finalize(it) else thread { finalize(it) }
    }

    companion object {
        private val EMPTY = Any()

        /**
         * The same, with the parameter names some callers use.
         */
        operator fun <T> invoke(
            checkSame: (T) -> Boolean = { false },
            releaseInstance: (T) -> Unit = {},
            createInstance: () -> T
        ) = SingletonReference(checkSame, releaseInstance, createInstance)
    }
}
