// Stand-in: replaces Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database).
// Points at one path in the local JSON tree that FirebaseDatabase reads.
package com.google.firebase.database;

/**
 * A location in the database tree; "" is the root.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** Returns the reference at pathString (one key or several joined by '/') below this one. */
    public DatabaseReference child(String pathString) {
        // Unchecked here; Firebase throws on . # $ [ ] in paths.
        String relative = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        if (path.isEmpty()) {
            return new DatabaseReference(database, relative);
        }
        return new DatabaseReference(database, relative.isEmpty() ? path : path + "/" + relative);
    }

    /**
     * Delivers the data at this location to listener on the main thread, unless the listener is
     * removed first.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        // Delivers once here; Firebase calls again on every change.
        database.addListener(path, listener);
        return listener;
    }

    /** Stops delivery to a listener added at this location. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
