/* Plain stand-in for the Firebase Auth SDK's internal user info: public field a is the uid. */
package com.google.firebase.auth.internal;

public class zzab {
    public final String a;

    public zzab(String uid) {
        this.a = uid;
    }
}
