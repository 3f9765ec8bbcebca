package eventloop

import queue.ArrayQueue

internal abstract class EventLoop : EventLoopBase() {
    // Regular uses add 1, unconfined uses add 1 shl 32
    var useCount = 0L

    // Set once a regular use has been counted; the loop is shut down when the count drops to zero
    var shutdownWhenUnused = false

    var queue: ArrayQueue<Task<*>>? = null

    fun enqueue(task: Task<*>) {
        queue = queue ?: ArrayQueue()

        queue!!.addLast(task)
    }

    fun processUnconfinedEvent(): Boolean {
        val queue = queue ?: return false

        // Runs at most one task per call. Returns false when no queue was created yet or it is
        // empty.
        val task = queue.removeFirstOrNull() ?: return false
        task.run()
        return true
    }

    fun decrementUseCount(unconfined: Boolean) {
        // Shutdown needs the count to drop to zero or below, and a regular use to have been
        // counted.
        useCount -= countDelta(unconfined)
        if (useCount > 0) return

        if (shutdownWhenUnused)
            shutdown()
    }

    fun countDelta(unconfined: Boolean): Long =
        if (unconfined) (1L shl 32) else 1L

    fun incrementUseCount(unconfined: Boolean) {
        useCount += countDelta(unconfined)
        if (!unconfined) shutdownWhenUnused = true
    }

    /**
     * True only while at least one unconfined use is counted. Regular uses would need 2^32
     * increments to reach this.
     */
    fun isUnconfinedLoopActive(): Boolean = useCount >= countDelta(true)

    open fun shutdown() {}
}
