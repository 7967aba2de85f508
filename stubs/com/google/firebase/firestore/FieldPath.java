/* Stand-in for Firestore's FieldPath: the path of a (possibly nested) field in a document. */
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public final class FieldPath {

    final List<String> segments;

    private FieldPath(List<String> segments) {
        this.segments = segments;
    }

    /** The path of the given field names, each taken as it is (a dot is part of the name). */
    public static FieldPath of(String... fieldNames) {
        if (fieldNames.length == 0) throw new IllegalArgumentException("Invalid field path.");
        for (String name : fieldNames)
            if (name == null || name.isEmpty()) throw new IllegalArgumentException("Invalid field name.");
        return new FieldPath(Arrays.asList(fieldNames.clone()));
    }

    /** The path named by a dot-separated string, as the String-taking methods read it. */
    static FieldPath fromDotted(String path) {
        if (path == null) throw new NullPointerException("Provided field path must not be null.");
        if (path.isEmpty() || path.startsWith(".") || path.endsWith(".") || path.contains(".."))
            throw new IllegalArgumentException("Invalid field path (" + path + ").");
        return new FieldPath(Arrays.asList(path.split("\\.")));
    }

    @Override
    public String toString() {
        return String.join(".", segments);
    }
}
