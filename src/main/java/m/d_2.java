/*
 * Maps long keys to objects through a sorted key array searched by binary search; b returns the
 * value at the matching index, or null when the key is absent.
 */
package m;

import kotlin.jvm.internal.Intrinsics;

public final class d_2 {

    /**
     * Only the first size entries of keys and values are searched, and keys must be in ascending
     * order within them.
     */
    private final int size;

    private final long[] keys;

    private final Object[] values;

    public d_2(int size, long[] keys, Object[] values) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Intrinsics.checkNotNullParameter(values, "values");
        this.size = size;
        this.keys = keys;
        this.values = values;
    }

    // Binary search over the sorted keys; a negative result means the key is absent.
    private final int indexOf(long key) {
        int lo = 0;
        int hi = size - 1;

        if(hi == -1) {
            return -1;
        }
        if(hi == 0) {
            if(keys[0] == key) return 0;
            else if(keys[0] > key) return -2;
            else {
                return -1;
            }
        }

        while(lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int diff = Long.compare(keys[mid], key);

            if(diff < 0) {
                lo = mid + 1;
            } else if(diff > 0) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }

        // With keys {3, 7, 9}, searching for 8 moves lo to 2 and hi to 1, so the result is -(2+1)
        // = -3.
        return -(lo + 1);
    }

    public final Object b(long key) {
        int index = indexOf(key);
        return index >= 0 ? values[index] : null;
    }


}
