// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), whose client is not
// served by Maven Central: one database per FirebaseApp, held in this process. Data is a tree of
// String/Boolean/Long/Double leaves under sorted maps, replaced path by path on each write (so a
// snapshot never changes); every listener gets its events posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.FirebaseApp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<FirebaseApp, FirebaseDatabase> INSTANCES = new IdentityHashMap<>();

    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseDatabase db = INSTANCES.get(app);
        if (db == null) {
            db = new FirebaseDatabase();
            INSTANCES.put(app, db);
        }
        return db;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized void write(List<String> path, Object value) {
        root = set(root, path, 0, value);
        for (Registration r : registrations) r.update(root);
    }

    synchronized void register(Registration r) {
        registrations.add(r);
        r.update(root);
    }

    synchronized void unregister(Query query, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener() == listener && r.query.sameView(query)) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> map = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>();
        Object child = set(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** One listener on one query; remembers what it was last told, so it hears only of changes. */
    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;
        private boolean started;
        private Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        Object listener() {
            return valueListener != null ? valueListener : childListener;
        }

        /**
         * Nothing here ever posts onCancelled. Firebase, by contrast, calls it when a read is
         * refused, for example by security rules.
         */
        void update(Object root) {
            Object view = query.view(root);
            if (valueListener != null) {
                if (!started || !Objects.equals(last, view)) {
                    DataSnapshot snapshot = new DataSnapshot(query.key(), view);
                    post(() -> valueListener.onDataChange(snapshot));
                }
            } else {
                diffChildren(children(last), children(view));
            }
            started = true;
            last = view;
        }

        private void diffChildren(Map<String, Object> o, Map<String, Object> n) {
            List<String> oldKeys = new ArrayList<>(o.keySet());
            List<String> newKeys = new ArrayList<>(n.keySet());
            List<String> oldCommon = new ArrayList<>(oldKeys);
            oldCommon.retainAll(newKeys);
            List<String> newCommon = new ArrayList<>(newKeys);
            newCommon.retainAll(oldKeys);
            for (String k : oldKeys) {
                if (n.containsKey(k)) continue;
                DataSnapshot s = new DataSnapshot(k, o.get(k));
                post(() -> childListener.onChildRemoved(s));
            }
            // Events go out key by key, each change followed by its move. Firebase instead sends
            // all removals, then additions, then moves, then changes.
            for (String k : newKeys) {
                DataSnapshot s = new DataSnapshot(k, n.get(k));
                String prev = previous(newKeys, k);
                if (!o.containsKey(k)) {
                    post(() -> childListener.onChildAdded(s, prev));
                } else if (!o.get(k).equals(n.get(k))) {
                    post(() -> childListener.onChildChanged(s, prev));
                    if (!Objects.equals(previous(oldCommon, k), previous(newCommon, k)))
                        post(() -> childListener.onChildMoved(s, prev));
                }
            }
        }

        private void post(Runnable event) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) event.run();
            });
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> children(Object view) {
            return view instanceof Map ? (Map<String, Object>) view : Collections.<String, Object>emptyMap();
        }

        private static String previous(List<String> keys, String key) {
            int i = keys.indexOf(key);
            return i > 0 ? keys.get(i - 1) : null;
        }
    }
}
