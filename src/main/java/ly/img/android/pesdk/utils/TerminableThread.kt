package ly.img.android.pesdk.utils

/**
 * What the loop of a [TerminableThread] reads: whether to go on, and the lock it sleeps on while
 * [sleepEnacted] is set.
 */
class TerminableLoop {
    @Volatile
    var isAlive = true

    val pauseLock = Any()

    /**
     * Set by whoever wants the loop to sleep; [TerminableThread.awakeIfSleeping] clears it.
     */
    @Volatile
    var sleepEnacted = false
}

/**
 * A thread that runs [runnable] with a [TerminableLoop], which it can end from outside.
 */
class TerminableThread(name: String, private val runnable: (TerminableLoop) -> Unit) : Thread(name) {
    private val loop = TerminableLoop()

    override fun run() = runnable(loop)

    /**
     * Ends the loop and waits for the thread; with [awake] a loop sleeping on its pause lock is woken
     * first, else it ends at its next check.
     */
    fun terminateSync(awake: Boolean = true) {
        loop.isAlive = false
        if (awake) {
            awakeIfSleeping()
        }
        if (currentThread() !== this) {
            join()
        }
    }

    fun awakeIfSleeping() = synchronized(loop.pauseLock) {
        loop.sleepEnacted = false
        (loop.pauseLock as Object).notifyAll()
    }
}
