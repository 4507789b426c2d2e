package app.bluetooth

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Bounded byte queue between the thread that receives from the device and the frame reader.
 * A negative timeout waits without limit.
 */
class ReceiveBuffer(capacity: Int) {

    private val bytes = ByteArray(capacity)
    private var head = 0
    private var count = 0
    private val lock = ReentrantLock()
    private val readable = lock.newCondition()
    private val writable = lock.newCondition()

    /**
     * Fills all of dst and returns its size, or returns -1 when the timeout passes first; the bytes
     * taken before that stay in dst.
     */
    fun read(dst: ByteArray, timeoutMs: Int): Int {
        lock.withLock {
            // A negative timeout makes nanos negative too, but that case only ever waits through
            // await, which has no limit.
            var nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
            var n = 0
            while (n < dst.size) {
                // An empty queue waits. awaitNanos returns the time left, so early wakeups keep
                // one deadline for the whole call. A timeout of 0 with nothing queued returns -1
                // at once.
                if (count == 0) {
                    if (timeoutMs < 0) readable.await()
                    else if (nanos <= 0) return -1
                    else nanos = readable.awaitNanos(nanos)
                    continue
                }
                dst[n++] = bytes[head]
                // Wraps around: with capacity 4 and head 3, the next byte comes from slot 0.
                head = (head + 1) % bytes.size
                // Each byte taken frees room, so writers blocked on a full queue are woken.
                count--
                writable.signalAll()
            }
            return n
        }
    }

    /**
     * Queues all of src, waiting for room while the queue is full; returns false when the timeout
     * passes first, and the rest of src is dropped.
     */
    fun append(src: ByteArray, timeoutMs: Int): Boolean {
        lock.withLock {
            var nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
            for (b in src) {
                // Waits per byte, so a src larger than the capacity still goes through as the
                // reader drains it.
                while (count == bytes.size) {
                    if (timeoutMs < 0) writable.await()
                    else if (nanos <= 0) return false
                    else nanos = writable.awaitNanos(nanos)
                }
                // The tail slot is head + count modulo capacity: with capacity 8, head 6 and count
                // 3, the byte goes to slot 1.
                bytes[(head + count) % bytes.size] = b
                count++
                readable.signalAll()
            }
            return true
        }
    }

    fun clear() {
        lock.withLock {
            // Queued bytes are dropped and waiting writers are woken; readers keep waiting for new
            // bytes.
            head = 0
            count = 0
            writable.signalAll()
        }
    }
}
