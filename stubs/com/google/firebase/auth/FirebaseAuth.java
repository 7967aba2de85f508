/*
 * Plain stand-in for the Firebase Auth SDK: anonymous sign-in only, with no server. The first
 * sign-in makes a user with a fresh random uid, which is kept for the rest of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null before sign-in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<FirebaseUser> signInAnonymously() {
        if (currentUser == null) currentUser = new AnonymousUser(UUID.randomUUID().toString().replace("-", ""));
        return Task.forResult(currentUser);
    }

    public void signOut() {
        currentUser = null;
    }

    /** Makes the given user the signed-in one. */
    public Task<Void> updateCurrentUser(FirebaseUser user) {
        currentUser = user;
        return Task.forResult(null);
    }

    /** A user signed in anonymously: only a uid. */
    private static final class AnonymousUser extends FirebaseUser {
        private final String uid;

        AnonymousUser(String uid) {
            this.uid = uid;
        }

        @Override
        public String getUid() {
            return uid;
        }
    }
}
