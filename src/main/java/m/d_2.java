package m;

import kotlin.jvm.internal.Intrinsics;

public final class d_2 {

    private final int a;

    private final long[] b;

    private final Object[] c;

    /**
     * Keys must be ascending in the first size slots. Both arrays are kept as given, not copied.
     */
    public d_2(int size, long[] keys, Object[] values) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Intrinsics.checkNotNullParameter(values, "values");
        this.a = size;
        this.b = keys;
        this.c = values;
    }

    // Binary search over the sorted keys; a negative result means the key is absent.
    private final int a(long key) {
        int lo = 0;
        int hi = a - 1;

        // With size zero, every key is absent.
        if(hi == -1) {
            return -1;
        }
        if(hi == 0) {
            if(b[0] == key) return 0;
            else if(b[0] > key) return -2;
            else {
                return -1;
            }
        }

        while(lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long keyAtPos = b[mid];
            long diff = Long.compare(keyAtPos, key);

            if(diff < 0L) {
                lo = mid + 1;
            } else if(diff > 0L) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }

        // For example, keys 2, 5, 9 and key 7 end with lo at 2, giving -3.
        return -(lo + 1);
    }

    public final Object b(long key) {
        Object valueIfNotFound = null;
        int index = a(key);
        // An absent key gives null.
        return index >= 0 ? c[index] : valueIfNotFound;
    }


}
