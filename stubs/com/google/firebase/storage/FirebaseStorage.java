/*
 * Stand-in for Firebase Storage (FirebaseStorage): the bucket is a folder on this machine, named by
 * the system property firebase.storage.dir (default target/storage).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The bucket's root. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The bucket folder, read at each call so it can be changed at run time. */
    File bucket() {
        return new File(System.getProperty("firebase.storage.dir", "target/storage"));
    }
}
