// Stand-in: replaces Firebase Realtime Database's FirebaseDatabase (com.google.firebase:firebase-database).
// The server cannot be had, so the database is a local JSON file whose path is given by the system
// property "decibel.database.json". With the property unset the database is empty.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entry point to the database: a tree read from the JSON file named by DATA_FILE_PROPERTY.
 * The file is read anew for each listener added, so a changed file is seen on the next read.
 */
public class FirebaseDatabase {

    /** System property holding the path of the JSON file that is the database's content. */
    public static final String DATA_FILE_PROPERTY = "decibel.database.json";

    private static FirebaseDatabase instance;

    // Listeners registered per path; delivery happens only while a listener is registered.
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void addListener(final String path, final ValueEventListener listener) {
        synchronized (listeners) {
            List<ValueEventListener> list = listeners.get(path);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(path, list);
            }
            list.add(listener);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isListening(path, listener)) {
                    return;
                }
                Object node;
                try {
                    node = readNode(path);
                } catch (IOException | JSONException e) {
                    removeListener(path, listener);
                    listener.onCancelled(new DatabaseError(
                            "Cannot read " + System.getProperty(DATA_FILE_PROPERTY) + ": " + e.getMessage(), e));
                    return;
                }
                listener.onDataChange(new DataSnapshot(node));
            }
        });
    }

    void removeListener(String path, ValueEventListener listener) {
        synchronized (listeners) {
            List<ValueEventListener> list = listeners.get(path);
            if (list != null) {
                list.remove(listener);
                if (list.isEmpty()) {
                    listeners.remove(path);
                }
            }
        }
    }

    private boolean isListening(String path, ValueEventListener listener) {
        synchronized (listeners) {
            List<ValueEventListener> list = listeners.get(path);
            return list != null && list.contains(listener);
        }
    }

    /**
     * Returns the JSON value at path (a JSONObject, JSONArray, String, Number or Boolean), or null
     * where nothing is stored.
     */
    private static Object readNode(String path) throws IOException, JSONException {
        String file = System.getProperty(DATA_FILE_PROPERTY);
        if (file == null || file.isEmpty()) {
            return null;
        }
        // The whole file is read and parsed on the main thread for each listener, whereas Firebase
        // caches data and reads it off the main thread.
        Object node = new JSONTokener(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).nextValue();
        if (!path.isEmpty()) {
            for (String key : path.split("/")) {
                if (node instanceof JSONObject) {
                    node = ((JSONObject) node).opt(key);
                } else if (node instanceof JSONArray && key.matches("\\d+")) {
                    node = ((JSONArray) node).opt(Integer.parseInt(key));
                } else {
                    node = null;
                }
            }
        }
        return node == JSONObject.NULL ? null : node;
    }
}
