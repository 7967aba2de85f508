/* Stand-in for Firestore's FieldPath: the path of a (possibly nested) field in a document. */
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FieldPath {

    final List<String> segments;

    private FieldPath(List<String> segments) {
        this.segments = segments;
    }

    /** A path of one field name, taken as it is (a dot is part of the name). */
    public static FieldPath a(String name) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Invalid field name.");
        return new FieldPath(Collections.singletonList(name));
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
