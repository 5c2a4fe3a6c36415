package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Firebase Realtime Database client: the value read at one path, a JSON object
 * for an inner node or a String, number or boolean for a leaf.
 */
public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    /** The last segment of the path, null for the root. */
    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return mValue != null;
    }

    public DataSnapshot child(String path) {
        String normalized = FirebaseDatabase.normalize(path);
        return new DataSnapshot(normalized.substring(normalized.lastIndexOf('/') + 1),
                FirebaseDatabase.valueAt(mValue, normalized));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) mValue).keys(); keys.hasNext(); ) {
                children.add(child(keys.next()));
            }
        }
        return children;
    }

    /**
     * The value as type, null if absent. Numbers convert to Double or Integer as asked; any other
     * mismatch throws ClassCastException.
     */
    public <T> T getValue(Class<T> type) {
        if (mValue instanceof Number && type == Double.class) {
            return type.cast(((Number) mValue).doubleValue());
        }
        if (mValue instanceof Number && type == Integer.class) {
            return type.cast(((Number) mValue).intValue());
        }
        return type.cast(mValue);
    }
}
