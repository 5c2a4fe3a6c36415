package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase Realtime Database client: the whole tree is one JSON object kept in
 * the local file named by the system property "ditto.firebase.database" (default
 * java.io.tmpdir/ditto-firebase-database.json). Every read and write goes to that file, so edits
 * made to it from outside show on the next read. Listeners are called back on the main looper.
 */
public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    private static FirebaseDatabase sInstance;

    private final File mFile = file();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Listeners added with addValueEventListener, with the path each one watches. */
    private final List<Pair<String, ValueEventListener>> mListeners = new ArrayList<>();

    /** A new instance when the property names another file than the current instance's. */
    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null || !sInstance.mFile.equals(file())) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    private static File file() {
        return new File(System.getProperty("ditto.firebase.database",
                new File(System.getProperty("java.io.tmpdir"), "ditto-firebase-database.json").getPath()));
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    /** Joins the non-empty segments of a path with "/", so "/a//b/" gives "a/b". */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                sb.append(sb.length() > 0 ? "/" : "").append(segment);
            }
        }
        return sb.toString();
    }

    /** The value under path in node, or null if there is none. */
    static Object valueAt(Object node, String path) {
        for (String segment : normalize(path).split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            node = node instanceof JSONObject ? ((JSONObject) node).opt(segment) : null;
        }
        return node == JSONObject.NULL ? null : node;
    }

    private JSONObject readTree() throws IOException, JSONException {
        if (!mFile.exists()) {
            return new JSONObject();
        }
        RandomAccessFile in = new RandomAccessFile(mFile, "r");
        try {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            String text = new String(bytes, "UTF-8").trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            in.close();
        }
    }

    /** Posts one read of path to the main looper: onDataChange, or onCancelled if the file is bad. */
    void deliver(final String path, final ValueEventListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Object value;
                try {
                    synchronized (FirebaseDatabase.this) {
                        value = valueAt(readTree(), path);
                    }
                } catch (IOException | JSONException e) {
                    listener.onCancelled(new DatabaseError("Cannot read " + mFile + ": " + e));
                    return;
                }
                int slash = path.lastIndexOf('/');
                String key = path.isEmpty() ? null : path.substring(slash + 1);
                listener.onDataChange(new DataSnapshot(key, value));
            }
        });
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        mListeners.add(Pair.create(path, listener));
        deliver(path, listener);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        mListeners.remove(Pair.create(path, listener));
    }

    /** Writes value (null removes) at path into the file, then tells the listeners it touches. */
    synchronized void write(String path, Object value) {
        try {
            JSONObject tree = readTree();
            JSONObject node = tree;
            String[] segments = path.split("/");
            for (int i = 0; i < segments.length - 1; i++) {
                Object next = node.opt(segments[i]);
                if (!(next instanceof JSONObject)) {
                    next = new JSONObject();
                    node.put(segments[i], next);
                }
                node = (JSONObject) next;
            }
            node.put(segments[segments.length - 1], value);
            File parent = mFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(mFile);
            try {
                out.write(tree.toString(2).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Write of " + path + " to " + mFile + " failed", e);
            return;
        }
        for (Pair<String, ValueEventListener> registered : mListeners) {
            String watched = registered.first;
            if (watched.isEmpty() || watched.equals(path) || path.startsWith(watched + "/")
                    || watched.startsWith(path + "/")) {
                deliver(watched, registered.second);
            }
        }
    }
}
