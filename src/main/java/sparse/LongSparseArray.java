/*
 * Maps long keys to objects using two parallel arrays kept sorted by key and searched with
 * ContainerHelpers.binarySearch. Removal only marks a slot with DELETED and sets
 * needsGarbageCollection. gc later compacts the live entries, and size, indexOfKey, keyAt and
 * valueAt run it first so that their indices count live entries only. put appends when the key is
 * above every stored key and otherwise falls back to insert, which can reuse a DELETED slot, shift
 * the tail right or grow the arrays.
 */
package sparse;

public class LongSparseArray<E> implements Cloneable {
    // Marks a removed slot until gc() compacts the arrays.
    private static final Object DELETED = new Object();
    /**
     * Counts used slots, including DELETED ones until gc runs; keys from 0 to size minus one are
     * strictly ascending.
     */
    private int size;
    private boolean needsGarbageCollection = false;
    private long[] keys;
    private Object[] values;

    public LongSparseArray() {
        this(10);
    }

    public LongSparseArray(int initialCapacity) {
        if (initialCapacity == 0) {
            // Both arrays start as shared empty arrays; the first put or insert grows them into
            // new arrays, so the shared ones are never written.
            keys = ContainerHelpers.EMPTY_LONGS;
            this.values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            int idealIntArraySize = ContainerHelpers.idealLongArraySize(initialCapacity);
            keys = new long[idealIntArraySize];
            this.values = new Object[idealIntArraySize];
        }
    }

    private void gc() {
        int n = size;
        int o = 0;
        long[] keys = this.keys;
        Object[] values = this.values;

        // Example: keys 1, 2, 3 with the middle value DELETED become keys 1, 3 with size 2, and
        // the vacated value slot is set to null so it no longer holds its object.
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        needsGarbageCollection = false;
        size = o;
    }

    public void put(long key, E value) {
        int i = size;
        // A key that is not above the current last key must be placed by binary search, which also
        // replaces an equal key. For example, with keys 3 and 7, put(9) appends and put(5)
        // inserts.
        if (i != 0 && key <= keys[i - 1]) {
            insert(key, value);
            return;
        }

        // Compacting only when the arrays are full may free room and avoid growing them.
        if (needsGarbageCollection && i >= keys.length) {
            gc();
        }

        // Size is re-read because gc may have lowered it.
        i = size;
        if (i >= keys.length) {
            // New arrays are sized by ContainerHelpers.idealLongArraySize for at least one more
            // entry, and the old contents are copied to the front.
            int n = ContainerHelpers.idealLongArraySize(i + 1);
            long[] nkeys = new long[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
            keys = nkeys;
            this.values = nvalues;
        }
        keys[i] = key;
        this.values[i] = value;
        size = i + 1;
    }

    public void clear() {
        int n = size;
        Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            // Values are nulled so that cleared objects are no longer held; keys are left in place
            // because size 0 hides them.
            values[i] = null;
        }
        size = 0;
        needsGarbageCollection = false;
    }


    @Override
    public LongSparseArray<E> clone() {
        try {
            @SuppressWarnings("unchecked")
            LongSparseArray<E> clone = (LongSparseArray<E>) super.clone();
            // The arrays are copied so the clone's layout is independent, but the stored values
            // are shared between both maps.
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
           // This is unreachable because the class implements Cloneable.
           throw new AssertionError(cnse);
        }
    }

    public E get(long key) {
        return get(key, null);
    }

    @SuppressWarnings("unchecked")
    public E get(long key, E valueIfKeyNotFound) {
        // No gc runs here: DELETED slots keep their keys in sorted order, so the search still
        // works and a hit on such a slot counts as missing.
        int i = ContainerHelpers.binarySearch(keys, size, key);
        if (i < 0 || values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    public int indexOfKey(long key) {
        // Compacting first makes the returned index valid for keyAt and valueAt. A negative result
        // is the bitwise complement of the insertion point, which insert relies on when it takes
        // ~i.
        if (needsGarbageCollection) {
            gc();
        }
        return ContainerHelpers.binarySearch(keys, size, key);
    }


    public long keyAt(int index) {
        if (needsGarbageCollection) {
            gc();
        }
        // The index must be in 0 to size() minus one.
        return keys[index];
    }


    public void insert(long key, E value) {
        int i = ContainerHelpers.binarySearch(keys, size, key);
        if (i >= 0) {
            // An existing key, live or DELETED, is overwritten, which also revives a deleted slot.
            values[i] = value;
        } else {
            i = ~i;
            // The slot at the insertion point lies between the neighbouring keys, so a DELETED
            // slot there can take the new key without shifting anything.
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }
            if (needsGarbageCollection && size >= keys.length) {
                gc();
                // gc moves entries, so the insertion point is searched again.
                i = ~ContainerHelpers.binarySearch(keys, size, key);
            }
            if (size >= keys.length) {
                int n = ContainerHelpers.idealLongArraySize(size + 1);
                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }
            if (size - i != 0) {
                // Example: keys 2, 5, 9 and key 6 give insertion point 2; 9 moves to index 3 and
                // the keys become 2, 5, 6, 9.
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }
            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    public void delete(long key) {
        int i = ContainerHelpers.binarySearch(keys, size, key);
        // A missing key or an already deleted slot leaves the state unchanged.
        if (i >= 0) {
            if (values[i] != DELETED) {
                values[i] = DELETED;
                needsGarbageCollection = true;
            }
        }
    }

    public void removeAt(int index) {
        // The index is a raw slot position and no gc runs first, so removing by index leaves the
        // positions of later entries unchanged until the next compaction.
        if (values[index] != DELETED) {
            values[index] = DELETED;
            needsGarbageCollection = true;
        }
    }

    public int size() {
        if (needsGarbageCollection) {
            gc();
        }
        return size;
    }


    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (needsGarbageCollection) {
            gc();
        }
        return (E) values[index];
    }

    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }

        // The size() call above has already compacted, so size counts only live entries; 28
        // characters per entry only sets the builder's initial capacity.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map that contains itself prints a placeholder instead of recursing into its own
            // toString.
            if (value != LongSparseArray.this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
