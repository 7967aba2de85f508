/* Stand-in for FirebaseFirestoreException: the failure of a Firestore read, write or listen. */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
