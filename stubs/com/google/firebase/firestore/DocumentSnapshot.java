/* Stand-in for Firestore's DocumentSnapshot: a copy of one document's fields at read time. */
package com.google.firebase.firestore;

import java.util.Map;

/**
 * Unlike Firestore's DocumentSnapshot, equals is not overridden in this stub, so two snapshots
 * compare by identity; sameAs is what compares their keys and fields.
 */
public class DocumentSnapshot {

    private final DocumentReference reference;
    /** The document's fields, or null when it does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    private Object value(FieldPath path) {
        if (data == null) return null;
        Object v = Values.lookup(data, path.segments);
        return v == Values.ABSENT ? null : v;
    }

    public boolean contains(String field) {
        return data != null && Values.lookup(data, FieldPath.fromDotted(field).segments) != Values.ABSENT;
    }

    public String getString(String field) {
        Object v = get(field);
        if (v != null && !(v instanceof String))
            throw new RuntimeException("Field '" + field + "' is not a java.lang.String");
        return (String) v;
    }

    /** The field as a Long; null when absent or null. */
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) return null;
        if (!(v instanceof Number)) throw new RuntimeException("Field '" + field + "' is not a java.lang.Number");
        return ((Number) v).longValue();
    }

    public Object get(String field) {
        return value(FieldPath.fromDotted(field));
    }

    public Object get(FieldPath path) {
        if (path == null) throw new NullPointerException("Provided field path must not be null.");
        return value(path);
    }

    public boolean exists() {
        return data != null;
    }

    public DocumentReference getReference() {
        return reference;
    }

    /** Same document, same fields. */
    boolean sameAs(DocumentSnapshot other) {
        return reference.key.equals(other.reference.key)
                && (data == null ? other.data == null : data.equals(other.data));
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{" + reference.key + ", " + data + "}";
    }
}
