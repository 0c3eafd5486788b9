package ly.img.android.pesdk.kotlin_extension

/**
 * A gate: [waitUntilTrue] blocks while it is set to false.
 */
class AtomicSleep(initial: Boolean) {
    private val lock = Object()
    private var open = initial

    fun set(value: Boolean) = synchronized(lock) {
        open = value
        lock.notifyAll()
    }

    fun waitUntilTrue() = synchronized(lock) {
        while (!open) {
            lock.wait()
        }
    }
}
