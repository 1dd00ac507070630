// Stand-in: replaces Firebase Realtime Database's ValueEventListener (com.google.firebase:firebase-database).
package com.google.firebase.database;

/**
 * Receives the data at a reference (onDataChange) or the reason it could not be read (onCancelled).
 * Both are called on the main thread.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
