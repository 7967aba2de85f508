/*
 * Plain stand-in for the Firebase Auth SDK: anonymous sign-in only, with no server. The first
 * sign-in makes a user with a fresh random uid, which is kept for the rest of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.internal.zzaf;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** The signed-in user, or null before sign-in. */
    public FirebaseUser f;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<FirebaseUser> signInAnonymously() {
        if (f == null) f = new zzaf(UUID.randomUUID().toString().replace("-", ""));
        return Task.forResult(f);
    }
}
