// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): a filtered,
// ordered and limited view of one collection of the in-process store. Each method returns a new
// Query; get() reads it once, addSnapshotListener() follows it.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private interface Filter {
        boolean matches(Map<String, Object> fields);
    }

    final DocumentStore store;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<String> orderFields;
    private final List<Direction> orderDirections;
    private final long limit;
    private final List<Object> startAfter;

    Query(DocumentStore store, String collectionPath) {
        this(store, collectionPath, new ArrayList<Filter>(), new ArrayList<String>(),
                new ArrayList<Direction>(), -1, null);
    }

    private Query(DocumentStore store, String collectionPath, List<Filter> filters, List<String> orderFields,
                  List<Direction> orderDirections, long limit, List<Object> startAfter) {
        this.store = store;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    private Query withFilter(Filter filter) {
        List<Filter> f = new ArrayList<>(filters);
        f.add(filter);
        return new Query(store, collectionPath, f, orderFields, orderDirections, limit, startAfter);
    }

    /** Documents whose field equals value. */
    @NonNull
    public Query whereEqualTo(@NonNull final String field, final Object value) {
        final Object wanted = FieldMapper.toStored(value);
        return withFilter(new Filter() {
            @Override
            public boolean matches(Map<String, Object> fields) {
                return fields.containsKey(field) && sameValue(fields.get(field), wanted);
            }
        });
    }

    /** Documents whose field is an array holding value. */
    @NonNull
    public Query whereArrayContains(@NonNull final String field, @NonNull Object value) {
        final Object wanted = FieldMapper.toStored(value);
        return withFilter(new Filter() {
            @Override
            public boolean matches(Map<String, Object> fields) {
                Object array = fields.get(field);
                return array instanceof List && containsValue((List<?>) array, wanted);
            }
        });
    }

    /** Orders by field; documents without the field are left out, as Firestore does. */
    @NonNull
    public Query orderBy(@NonNull final String field, @NonNull Direction direction) {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        fields.add(field);
        directions.add(direction);
        Query q = new Query(store, collectionPath, filters, fields, directions, limit, startAfter);
        return q.withFilter(new Filter() {
            @Override
            public boolean matches(Map<String, Object> f) {
                return f.containsKey(field);
            }
        });
    }

    @NonNull
    public Query limit(long limit) {
        return new Query(store, collectionPath, filters, orderFields, orderDirections, limit, startAfter);
    }

    /** Starts after the document whose orderBy fields have these values. */
    @NonNull
    public Query startAfter(Object... fieldValues) {
        List<Object> cursor = new ArrayList<>();
        for (Object v : fieldValues) cursor.add(FieldMapper.toStored(v));
        return new Query(store, collectionPath, filters, orderFields, orderDirections, limit, cursor);
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(this, run()));
    }

    @NonNull
    public Task<QuerySnapshot> get(@NonNull Source source) {
        // source is ignored and every read comes from the in-process store, unlike Firestore,
        // where Source.CACHE reads only the local cache and Source.SERVER only the backend.
        return get();
    }

    /** Calls listener with the current result now (on the main looper) and after every change to it. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull final EventListener<QuerySnapshot> listener) {
        DocumentStore.Watch watch = new DocumentStore.Watch(collectionPath) {
            private List<Map.Entry<String, Map<String, Object>>> result;

            @Override
            Object currentResult() {
                result = run();
                return result;
            }

            @Override
            void deliver() {
                listener.onEvent(new QuerySnapshot(Query.this, result), null);
            }
        };
        store.addWatch(watch);
        return watch;
    }

    /** As addSnapshotListener(listener); no change here is metadata-only. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull MetadataChanges metadataChanges,
                                                   @NonNull EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(listener);
    }

    /** The matching documents, as (id, fields) pairs in query order. */
    List<Map.Entry<String, Map<String, Object>>> run() {
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : store.readAll(collectionPath)) {
            boolean ok = true;
            for (Filter f : filters) {
                if (!f.matches(doc.getValue())) {
                    ok = false;
                    break;
                }
            }
            if (ok) out.add(doc);
        }
        Collections.sort(out, new Comparator<Map.Entry<String, Map<String, Object>>>() {
            @Override
            public int compare(Map.Entry<String, Map<String, Object>> a, Map.Entry<String, Map<String, Object>> b) {
                int c = compareOrderFields(a.getValue(), b.getValue());
                if (c != 0) return c;
                // Ties go by document id, in the direction of the last orderBy.
                c = a.getKey().compareTo(b.getKey());
                return !orderDirections.isEmpty() && orderDirections.get(orderDirections.size() - 1) == Direction.DESCENDING ? -c : c;
            }
        });
        if (startAfter != null) {
            List<Map.Entry<String, Map<String, Object>>> after = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> doc : out) {
                if (compareToCursor(doc.getValue()) > 0) after.add(doc);
            }
            out = after;
        }
        if (limit >= 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, (int) limit));
        return out;
    }

    private int compareOrderFields(Map<String, Object> a, Map<String, Object> b) {
        for (int i = 0; i < orderFields.size(); i++) {
            int c = compareValues(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
            if (orderDirections.get(i) == Direction.DESCENDING) c = -c;
            if (c != 0) return c;
        }
        return 0;
    }

    /** Where a document lies against the startAfter cursor in this query's order (> 0: after it). */
    private int compareToCursor(Map<String, Object> doc) {
        // Cursor values beyond the number of orderBy fields are ignored here, whereas Firestore
        // throws when startAfter() gets more values than there are orderBy() clauses; with no
        // orderBy at all every document compares 0 here, so the result is empty.
        for (int i = 0; i < orderFields.size() && i < startAfter.size(); i++) {
            int c = compareValues(doc.get(orderFields.get(i)), startAfter.get(i));
            if (orderDirections.get(i) == Direction.DESCENDING) c = -c;
            if (c != 0) return c;
        }
        return 0;
    }

    // Values of different kinds sort by kind: null, booleans, numbers, dates, strings, arrays, maps.
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Date) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        if (v instanceof Map) return 6;
        return 7;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN after every other number, whereas Firestore orders NaN
                // before all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5: {
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < la.size() && i < lb.size(); i++) {
                    int c = compareValues(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            default:
                // Maps, and values of rank 7, all compare equal here, whereas Firestore orders
                // maps by their entries.
                return 0;
        }
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compareValues(a, b) == 0;
        return a == null ? b == null : a.equals(b);
    }

    static boolean containsValue(List<?> array, Object value) {
        for (Object o : array) {
            if (sameValue(o, value)) return true;
        }
        return false;
    }
}
