/* Plain stand-in for the Firebase Auth SDK's internal user class: holds its uid in b.a. */
package com.google.firebase.auth.internal;

import com.google.firebase.auth.FirebaseUser;

public class zzaf extends FirebaseUser {
    public final zzab b;

    public zzaf(String uid) {
        this.b = new zzab(uid);
    }

    @Override
    public String getUid() {
        return b.a;
    }
}
