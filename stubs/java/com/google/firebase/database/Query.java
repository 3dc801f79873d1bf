/*
 * Stand-in for the Firebase Realtime Database's Query (not served): a location with an ordering,
 * bounds and a limit, kept by FirebaseDatabase's in-process tree. Ordering follows Firebase: by
 * the ordered value (missing/null, false, true, numbers, strings, objects), ties by key; keys
 * that are 32-bit integers come first in numeric order, the others follow as strings. Without an
 * ordering, children are in key order.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private String orderChild;
    private boolean hasStart;
    private boolean hasEnd;
    private Object startValue;
    private Object endValue;
    private int limit;
    private boolean limitLast;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.startValue = startValue;
        q.endValue = endValue;
        q.limit = limit;
        q.limitLast = limitLast;
        return q;
    }

    public Query orderByChild(String child) {
        Query q = copy();
        q.orderChild = FirebaseDatabase.join("", child);
        return q;
    }

    public Query startAt(double value) {
        return bound(true, false, value);
    }

    public Query endAt(double value) {
        return bound(false, true, value);
    }

    public Query equalTo(double value) {
        return bound(true, true, value);
    }

    public Query equalTo(String value) {
        return bound(true, true, value);
    }

    private Query bound(boolean start, boolean end, Object value) {
        Query q = copy();
        if (start) {
            q.hasStart = true;
            q.startValue = value;
        }
        if (end) {
            q.hasEnd = true;
            q.endValue = value;
        }
        return q;
    }

    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limit = limit;
        q.limitLast = false;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        q.limitLast = true;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, null, listener, false);
        return listener;
    }

    /** Removes the listener from every query on this location. */
    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(path, listener, true);
    }

    @Override
    public String toString() {
        return FirebaseDatabase.url(path);
    }

    /** The value the ordering looks at: the ordered child, or nothing (key order). */
    Object index(Object node) {
        return orderChild == null ? null : FirebaseDatabase.get(node, orderChild);
    }

    /** The children of a node in this query's window, in its order. */
    List<Map.Entry<String, Object>> view(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(node).entrySet()) {
                if ((!hasStart || compareValues(index(e.getValue()), startValue) >= 0)
                        && (!hasEnd || compareValues(index(e.getValue()), endValue) <= 0)) {
                    list.add(e);
                }
            }
        }
        Collections.sort(list, (a, b) -> {
            int c = compareValues(index(a.getValue()), index(b.getValue()));
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        });
        if (limit > 0 && list.size() > limit) {
            list = limitLast ? list.subList(list.size() - limit, list.size()) : list.subList(0, limit);
        }
        return list;
    }

    /** The node as this query sees it: the whole node, or the children in the window. */
    Object viewValue(Object node) {
        if (!hasStart && !hasEnd && limit == 0) {
            return node;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : view(node)) {
            out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    static int compareKeys(String a, String b) {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }
}
