package app.ringbuffer

import android.os.Handler

/**
 * Fixed-capacity ring of records built once from cls; push overwrites the oldest record in place
 * instead of allocating. cls needs a public no-arg constructor and must be a Record, or init
 * throws.
 */
class RecordRingBuffer(cls: Class<*>, capacity: Int, hdr: Handler) {

    private val records: Array<Record>
    private var head: Int = 0
    private var count: Int = 0
    private val handler: Handler = hdr

    init {
        records = Array(capacity) {
            cls.newInstance() as Record
        }
        reset()
    }

    @Synchronized
    fun push(s: String?, tag: Int) {
        var record = records[head]
        record.fill(s, tag)
        // Wraps to 0 after the last slot; with capacity 4, head goes 3 -> 0 and the next push
        // overwrites records[0].
        head = (head + 1) % records.size
        if (count < records.size) count++
    }

    @Synchronized
    fun reset() {
        count = 0
        head = 0
    }

    // Once the buffer is full, the oldest record sits at head.
    @Synchronized
    operator fun get(i: Int): Record? {
        if (count <= i) return null
        else if (records.size == count) return records[(head + records.size + i) % records.size]
        else return records[i]
    }

    @Synchronized
    fun size(): Int {
        return count
    }
}
