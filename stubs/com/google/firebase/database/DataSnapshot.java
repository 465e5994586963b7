// Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database):
// an immutable copy of the data at one location.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** Maps the stored data onto valueType (bean, boxed scalar, String or Map); null when there is no data. */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromTree(value, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
