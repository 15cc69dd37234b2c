/*
 * Stores int keys and their values in two arrays kept sorted by key, with size counting the slots
 * in use. Lookups binary-search the key array. put appends cheaply when keys arrive in rising
 * order and otherwise hands off to insertAt, which shifts the tail right to open a slot. Both
 * arrays grow together by the same sizing rule, and a slot holding TOMBSTONE counts as absent.
 */
package collections;

import androidx.collection.internal.ContainerHelpersKt;

/** Map from int keys to values, kept in two parallel arrays sorted by key. */
public final class IntObjectMap implements Cloneable {
    // Marks a removed slot that a later insert may reuse.
    public static final Object TOMBSTONE = new Object();

    public int[] keys;
    public Object[] values;
    public int size;

    /**
     * Picks the first (1 << exponent) - 12 that reaches 40: this gives 4, then 20, then 52 at
     * exponent 6, so both arrays start with 52 / 4 = 13 slots.
     */
    public IntObjectMap() {
        int capacity;
        int exponent = 4;
        while (true) {
            if (exponent >= 32) {
                capacity = 40;
                break;
            }
            capacity = (1 << exponent) - 12;
            if (40 <= capacity) {
                break;
            }
            exponent++;
        }
        int length = capacity / 4;
        this.keys = new int[length];
        this.values = new Object[length];
    }

    // Appends when the key is larger than every stored key, otherwise falls back to a sorted insert.
    public final void put(int key, Object value) {
        int count = this.size;
        // A key equal to or below the last one may already exist or belong mid-array, so insertAt
        // handles it; an empty map always appends.
        if (count != 0 && key <= this.keys[count - 1]) {
            insertAt(key, value);
            return;
        }
        if (count >= this.keys.length) {
            // Grows by the constructor's rule: with 13 slots full, (13 + 1) * 4 = 56 first fits
            // under 116 at exponent 7, which gives 29 slots.
            int capacity = (count + 1) * 4;
            for (int exponent = 4; exponent < 32; exponent++) {
                int candidate = (1 << exponent) - 12;
                if (capacity <= candidate) {
                    capacity = candidate;
                    break;
                }
            }
            int length = capacity / 4;
            int[] newKeys = new int[length];
            Object[] newValues = new Object[length];
            int[] oldKeys = this.keys;
            System.arraycopy(oldKeys, 0, newKeys, 0, oldKeys.length);
            Object[] oldValues = this.values;
            System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
            this.keys = newKeys;
            this.values = newValues;
        }
        this.keys[count] = key;
        this.values[count] = value;
        this.size = count + 1;
    }

    @Override
    public final IntObjectMap clone() {
        try {
            IntObjectMap copy = (IntObjectMap) super.clone();
            // The arrays are cloned so the copy can change without touching this map; the stored
            // value objects themselves are shared.
            copy.keys = (int[]) this.keys.clone();
            copy.values = (Object[]) this.values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public final Object get(int key, Integer defaultValue) {
        int[] keys = this.keys;
        int index = ContainerHelpersKt.binarySearch(keys, this.size, key);
        // A negative index means the key is absent, so defaultValue is returned, as it is for a
        // slot holding TOMBSTONE.
        return (index < 0 || this.values[index] == TOMBSTONE) ? defaultValue : this.values[index];
    }

    public final void insertAt(int key, Object value) {
        int[] keys = this.keys;
        int index = ContainerHelpersKt.binarySearch(keys, this.size, key);
        if (index >= 0) {
            this.values[index] = value;
            return;
        }
        // binarySearch reports a miss as the bitwise complement of the insertion point; for keys
        // [1, 3, 5] and key 4 it returns ~2.
        int insertionPoint = ~index;
        int count = this.size;
        // A tombstoned slot at the insertion point is reused in place, because its neighbours
        // already bracket the new key; no shift is needed and size stays the same.
        if (insertionPoint >= count || this.values[insertionPoint] != TOMBSTONE) {
            if (count >= this.keys.length) {
                int capacity = (count + 1) * 4;
                for (int exponent = 4; exponent < 32; exponent++) {
                    int candidate = (1 << exponent) - 12;
                    if (capacity <= candidate) {
                        capacity = candidate;
                        break;
                    }
                }
                int length = capacity / 4;
                int[] newKeys = new int[length];
                Object[] newValues = new Object[length];
                int[] oldKeys = this.keys;
                System.arraycopy(oldKeys, 0, newKeys, 0, oldKeys.length);
                Object[] oldValues = this.values;
                System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
                this.keys = newKeys;
                this.values = newValues;
            }
            // Moves the entries from the insertion point onward one slot right, so [1, 3, 5]
            // becomes [1, 3, 4, 5] with size 4.
            int tail = this.size - insertionPoint;
            if (tail != 0) {
                int[] shiftedKeys = this.keys;
                System.arraycopy(shiftedKeys, insertionPoint, shiftedKeys, insertionPoint + 1, tail);
                Object[] shiftedValues = this.values;
                System.arraycopy(shiftedValues, insertionPoint, shiftedValues, insertionPoint + 1, this.size - insertionPoint);
            }
            this.keys[insertionPoint] = key;
            this.values[insertionPoint] = value;
            this.size++;
            return;
        }
        this.keys[insertionPoint] = key;
        this.values[insertionPoint] = value;
    }

    @Override
    public final String toString() {
        int count = this.size;
        if (count <= 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder(count * 28);
        sb.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(this.keys[i]);
            sb.append('=');
            Object value = this.values[i];
            // A map stored as its own value prints as (this Map), so toString does not recurse
            // forever.
            if (value != this) {
                sb.append(value);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
