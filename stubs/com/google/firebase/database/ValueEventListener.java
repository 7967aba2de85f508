/* Stand-in for the Firebase Realtime Database's ValueEventListener: receives a location's value. */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot s);

    void onCancelled(DatabaseError e);
}
