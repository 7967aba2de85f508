/* Stand-in for Firebase Storage's StorageReference: a path to an object in the bucket folder. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String child) {
        if (child == null) throw new NullPointerException("childName cannot be null");
        String clean = child.replaceAll("/+", "/").replaceAll("^/|/$", "");
        if (clean.isEmpty()) return this;
        return new StorageReference(storage, path.isEmpty() ? clean : path + "/" + clean);
    }

    /** A file Uri when the object exists. */
    public Task<Uri> getDownloadUrl() {
        File file = new File(storage.bucket(), path);
        // This gives a local file Uri, unlike Firebase Storage, which gives an https download URL;
        // the bucket root always fails here.
        if (!path.isEmpty() && file.isFile()) return Task.forResult(Uri.fromFile(file));
        return Task.forException(new StorageException("Object does not exist at location."));
    }

    @Override
    public String toString() {
        return "gs://bucket/" + path;
    }
}
