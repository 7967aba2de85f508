/* Stand-in for the Firebase Realtime Database's DatabaseError: b is the message. */
package com.google.firebase.database;

public class DatabaseError {

    public final String b;

    public DatabaseError(String message) {
        this.b = message;
    }
}
