// Stand-in for Firebase Realtime Database's Query (com.google.firebase:firebase-database): a location
// in the in-process database, optionally ordered by a child value and cut off at endAt (inclusive).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final List<String> orderBy;
    private final Double endAt;

    Query(FirebaseDatabase db, List<String> path, List<String> orderBy, Double endAt) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.endAt = endAt;
    }

    public Query orderByChild(String childPath) {
        return new Query(db, path, split(childPath), endAt);
    }

    public Query endAt(double value) {
        return new Query(db, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, null, listener));
        return listener;
    }

    /**
     * Only a ValueEventListener can be removed here. Firebase also has an overload that takes a
     * ChildEventListener.
     */
    public void removeEventListener(ValueEventListener listener) {
        db.unregister(this, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    boolean sameView(Query q) {
        return path.equals(q.path) && Objects.equals(orderBy, q.orderBy) && Objects.equals(endAt, q.endAt);
    }

    /** The data this query sees in the given tree: children in query order, those past endAt left out. */
    @SuppressWarnings("unchecked")
    Object view(Object root) {
        Object node = get(root, path);
        if (orderBy == null && endAt == null) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Collections.sort(entries, (a, b) -> {
            int c = compare(orderValue(a.getValue()), orderValue(b.getValue()));
            // Ties are broken by plain string order of keys, and an unordered location keeps the
            // TreeMap's string order. Firebase puts keys that parse as 32-bit integers first, in
            // numeric order.
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) {
            if (endAt == null || compare(orderValue(e.getValue()), endAt) <= 0) result.put(e.getKey(), e.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Object child) {
        return orderBy == null ? null : get(child, orderBy);
    }

    @SuppressWarnings("unchecked")
    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** Firebase's value order: no value, false, true, numbers, strings, then objects. */
    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static List<String> split(String pathString) {
        List<String> keys = new ArrayList<>(Arrays.asList(pathString.split("/")));
        keys.removeAll(Collections.singleton(""));
        return keys;
    }
}
