package app;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * List helpers.
 */
public final class ListHelper {

    private ListHelper() {
    }

    /**
     * The values of a sparse array in key order; an empty list for null.
     */
    public static ArrayList valuesOf(SparseArray array) {
        // Null and an empty array both give an empty list.
        int size = array != null ? array.size() : 0;
        ArrayList values = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            values.add(array.valueAt(i));
        }
        return values;
    }
}
