// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): array operations
// that update() applies to the stored array of a field.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldValue {

    final String kind;
    private final List<Object> elements;

    private FieldValue(String kind, Object[] elements) {
        this.kind = kind;
        this.elements = new ArrayList<>();
        for (Object e : elements) this.elements.add(FieldMapper.toStored(e));
    }

    /** Adds each element not already in the array (a missing or non-array field becomes an array). */
    @NonNull
    public static FieldValue arrayUnion(@NonNull Object... elements) {
        return new FieldValue("arrayUnion", elements);
    }

    /** Removes every occurrence of each element from the array. */
    @NonNull
    public static FieldValue arrayRemove(@NonNull Object... elements) {
        return new FieldValue("arrayRemove", elements);
    }

    /** The new stored value of a field whose current stored value is current. */
    Object applyTo(Object current) {
        List<Object> array = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        for (Object e : elements) {
            if (kind.equals("arrayUnion")) {
                if (!Query.containsValue(array, e)) array.add(e);
            } else {
                for (int i = array.size() - 1; i >= 0; i--) {
                    if (Query.sameValue(array.get(i), e)) array.remove(i);
                }
            }
        }
        return array;
    }

    @Override
    public String toString() {
        return "FieldValue." + kind + Arrays.toString(elements.toArray());
    }
}
