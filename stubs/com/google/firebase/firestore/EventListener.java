/* Stand-in for Firestore's EventListener: receives each snapshot, or the error that ended the listen. */
package com.google.firebase.firestore;

@FunctionalInterface
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
