package ly.img.android.pesdk.utils

/**
 * Caches one instance: `useIf { condition }.orCreate { create }` returns it while the condition
 * holds for it, else replaces it with a new one and finalizes the old one with [finalize].
 */
class ConditionalCache<T : Any>(private val finalize: (T) -> Unit) {
    private var instance: T? = null

    fun useIf(condition: (T) -> Boolean) = Use(condition)

    inner class Use(private val condition: (T) -> Boolean) {
        fun orCreate(create: () -> T): T = synchronized(this@ConditionalCache) {
            instance?.takeIf(condition) ?: create().also {
                instance?.let(finalize)
                instance = it
            }
        }
    }

    /**
     * Finalizes the cached instance, if there is one.
     */
    @Synchronized
    fun release() {
        instance?.let(finalize)
        instance = null
    }
}
