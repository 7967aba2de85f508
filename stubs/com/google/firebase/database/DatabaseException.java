/* Stand-in for the Firebase Realtime Database's DatabaseException: a refused or invalid operation. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
