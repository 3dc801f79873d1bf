/* Stand-in for the Firebase Realtime Database's MutableData (not served): the value a transaction works on. */
package com.google.firebase.database;

public class MutableData {
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(node, valueType);
    }

    public void setValue(Object value) {
        node = Mapper.serialize(value);
    }
}
