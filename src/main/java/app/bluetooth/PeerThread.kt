package app.bluetooth

/**
 * A session's worker thread. cancel only raises a flag; run loops check it through isCancelled.
 */
abstract class PeerThread : Thread() {

    /**
     * Volatile so a run loop on the worker thread sees a cancel raised from another thread.
     */
    @Volatile
    private var cancelled = false

    open fun cancel() {
        cancelled = true
    }

    fun isCancelled(): Boolean {
        return cancelled
    }
}
