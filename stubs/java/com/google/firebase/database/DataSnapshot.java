/*
 * Stand-in for the Firebase Realtime Database's DataSnapshot (not served): an unchanging node of
 * FirebaseDatabase's tree at a location; its children come in the order of the query it was read
 * through.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order != null ? order : ref;
    }

    public boolean exists() {
        return node != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** Map, List, Long, Double, String, Boolean or null. */
    public Object getValue() {
        return Mapper.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(node, FirebaseDatabase.join("", path)), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : order.view(node)) {
            children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
        }
        return children;
    }
}
