/*
 * Stand-in for the Firebase Realtime Database (not served). One in-process JSON tree per
 * FirebaseApp plays the server and is shared by every reference. A node is a String, Boolean,
 * Long, Double or a non-empty Map of child nodes; maps are never changed once built, so a write
 * copies the maps on its path and snapshots stay as they were. Writes apply at once; listeners
 * hear of them on the main thread after the writing call returns, child events before value
 * events. ".info/connected" and ".info/serverTimeOffset" live in a tree of their own.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FirebaseDatabase {
    static final String URL = "https://ixmelio.firebaseio.com";
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;
    private final FirebaseApp app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Object root;
    /**
     * Starts out connected, so the first read of .info/connected gives true; the real client
     * reports false until its first connection is made.
     */
    private Object info = infoTree(true);
    private final List<Listen> listens = new ArrayList<>();
    private final Map<String, Object> onDisconnect = new LinkedHashMap<>();
    private final Random random = new Random();
    private final int[] pushRandom = new int[12];
    private long lastPushTime;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    /** Takes back the URL that toString() of a reference gives. */
    public DatabaseReference getReferenceFromUrl(String url) {
        if (!url.startsWith(URL)) {
            // The real client throws DatabaseException for a URL of another database, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("Not a URL of this database: " + url);
        }
        StringBuilder path = new StringBuilder();
        for (String segment : url.substring(URL.length()).split("/")) {
            try {
                path.append('/').append(URLDecoder.decode(segment, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return new DatabaseReference(this, join("", path.toString()));
    }

    public synchronized void goOnline() {
        info = infoTree(true);
        dispatch();
    }

    /** The connection goes: the server runs the onDisconnect operations. */
    public synchronized void goOffline() {
        info = infoTree(false);
        apply(new LinkedHashMap<>(onDisconnect));
        onDisconnect.clear();
    }

    private static Object infoTree(boolean connected) {
        Map<String, Object> tree = new HashMap<>();
        tree.put("connected", connected);
        // Always zero here; the real client puts its estimate of how far the server clock runs
        // ahead of the device clock in this node.
        tree.put("serverTimeOffset", 0L);
        return tree;
    }

    // Paths are slash-joined segments without leading or trailing slashes; "" is the root.

    static String join(String path, String relative) {
        // Segments are not checked here, while the real client rejects paths holding '.', '#',
        // '$', '[' or ']'.
        StringBuilder out = new StringBuilder(path);
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                out.append(out.length() == 0 ? "" : "/").append(segment);
            }
        }
        return out.toString();
    }

    static String url(String path) {
        StringBuilder out = new StringBuilder(URL);
        for (String segment : path.isEmpty() ? new String[0] : path.split("/")) {
            try {
                out.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return out.toString();
    }

    static Object get(Object node, String path) {
        for (String segment : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    private static Object set(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        if (node instanceof Map) {
            copy.putAll(castMap(node));
        }
        Object child = set(copy.get(segments[i]), segments, i + 1, value);
        if (child == null) {
            copy.remove(segments[i]);
        } else {
            copy.put(segments[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }

    /** Replaces ServerValue.TIMESTAMP placeholders with the server clock. */
    private static Object resolve(Object node, long now) {
        if (!(node instanceof Map)) {
            return node;
        }
        if (node.equals(ServerValue.TIMESTAMP)) {
            return now;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : castMap(node).entrySet()) {
            out.put(e.getKey(), resolve(e.getValue(), now));
        }
        return out;
    }

    synchronized Object read(String path) {
        if (path.equals(".info") || path.startsWith(".info/")) {
            return get(info, path.substring(Math.min(6, path.length())));
        }
        return get(root, path);
    }

    /** Writes serialized values at absolute paths (null deletes) as one change. */
    synchronized void apply(Map<String, Object> values) {
        // ServerValue.TIMESTAMP resolves to this device's clock, while the real server stamps its
        // own time.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String path = e.getKey();
            root = set(root, path.isEmpty() ? new String[0] : path.split("/"), 0,
                    resolve(e.getValue(), now));
        }
        dispatch();
    }

    /** Writes, then completes the task and the listener on the main thread after the events. */
    Task<Void> write(Map<String, Object> values, final DatabaseReference ref,
                     final DatabaseReference.CompletionListener listener) {
        apply(values);
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        // The task and listener complete right after the local events, with no server round trip;
        // the real client waits for the server to acknowledge the write.
        main.post(() -> {
            done.setResult(null);
            if (listener != null) {
                listener.onComplete(null, ref);
            }
        });
        return done.getTask();
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }

    synchronized void onDisconnect(String path, Object value, boolean cancel) {
        if (cancel) {
            Iterator<String> paths = onDisconnect.keySet().iterator();
            while (paths.hasNext()) {
                String pending = paths.next();
                if (path.isEmpty() || pending.equals(path) || pending.startsWith(path + "/")) {
                    paths.remove();
                }
            }
        } else {
            onDisconnect.put(path, value);
        }
    }

    /** 8 characters of time, then 12 random ones, counted up within one millisecond. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = pushRandom.length - 1;
            while (pushRandom[i] == 63) {
                pushRandom[i--] = 0;
            }
            pushRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < pushRandom.length; i++) {
                pushRandom[i] = random.nextInt(64);
            }
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
        }
        for (int i = 0; i < pushRandom.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        }
        return new String(key);
    }

    synchronized void listen(Query query, ValueEventListener value, ChildEventListener child,
                             boolean once) {
        Listen listen = new Listen(query, value, child, once);
        listens.add(listen);
        List<Runnable> events = new ArrayList<>();
        listen.update(events, events, true);
        post(events);
    }

    synchronized void unlisten(String path, Object listener, boolean child) {
        Iterator<Listen> it = listens.iterator();
        while (it.hasNext()) {
            Listen listen = it.next();
            if (listen.query.path.equals(path) && (child ? listen.child : listen.value) == listener) {
                listen.active = false;
                it.remove();
            }
        }
    }

    private void dispatch() {
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (Listen listen : listens) {
            if (!listen.once) {
                listen.update(childEvents, valueEvents, false);
            }
        }
        childEvents.addAll(valueEvents);
        post(childEvents);
    }

    private void post(final List<Runnable> events) {
        if (!events.isEmpty()) {
            main.post(() -> {
                for (Runnable event : events) {
                    event.run();
                }
            });
        }
    }

    /** A listener on a query, with what it was last told. */
    private final class Listen {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        volatile boolean active = true;
        Object lastValue;
        Map<String, Object> lastChildren = new LinkedHashMap<>();

        Listen(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }

        void update(List<Runnable> childEvents, List<Runnable> valueEvents, boolean initial) {
            Object node = read(query.path);
            if (value != null) {
                Object now = query.viewValue(node);
                if (initial || !Objects.equals(now, lastValue)) {
                    lastValue = now;
                    final DataSnapshot snapshot = new DataSnapshot(query.getRef(), now, query);
                    valueEvents.add(() -> {
                        if (active) {
                            if (once) {
                                unlisten(query.path, value, false);
                            }
                            value.onDataChange(snapshot);
                        }
                    });
                }
                return;
            }
            Map<String, Object> now = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : query.view(node)) {
                now.put(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, Object> e : lastChildren.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    childEvents.add(event(0, e.getKey(), e.getValue(), null));
                }
            }
            List<Runnable> moved = new ArrayList<>();
            List<Runnable> changed = new ArrayList<>();
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                Object old = lastChildren.get(e.getKey());
                if (old == null) {
                    childEvents.add(event(1, e.getKey(), e.getValue(), previous));
                } else if (!old.equals(e.getValue())) {
                    if (!Objects.equals(query.index(old), query.index(e.getValue()))) {
                        moved.add(event(2, e.getKey(), e.getValue(), previous));
                    }
                    changed.add(event(3, e.getKey(), e.getValue(), previous));
                }
                previous = e.getKey();
            }
            childEvents.addAll(moved);
            childEvents.addAll(changed);
            lastChildren = now;
        }

        /** kind: 0 removed, 1 added, 2 moved, 3 changed. */
        private Runnable event(final int kind, String key, Object node, final String previous) {
            final DataSnapshot snapshot =
                    new DataSnapshot(query.getRef().child(key), node, null);
            return () -> {
                if (!active) {
                    return;
                }
                if (kind == 0) {
                    child.onChildRemoved(snapshot);
                } else if (kind == 1) {
                    child.onChildAdded(snapshot, previous);
                } else if (kind == 2) {
                    child.onChildMoved(snapshot, previous);
                } else {
                    child.onChildChanged(snapshot, previous);
                }
            };
        }
    }
}
