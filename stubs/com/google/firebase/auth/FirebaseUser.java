/* Plain stand-in for the Firebase Auth SDK's FirebaseUser: a signed-in user with a uid. */
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();

    /** The sign-in provider; this stand-in signs players in anonymously, through Firebase itself. */
    public String getProviderId() {
        return "firebase";
    }
}
