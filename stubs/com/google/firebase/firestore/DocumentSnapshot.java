/* Stand-in for Firestore's DocumentSnapshot: a copy of one document's fields at read time. */
package com.google.firebase.firestore;

import java.util.Map;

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

    /** contains(field). */
    public boolean a(String field) {
        return data != null && Values.lookup(data, FieldPath.fromDotted(field).segments) != Values.ABSENT;
    }

    public boolean contains(String field) {
        return a(field);
    }

    /** getString(field). */
    public String g(String field) {
        Object v = d(field);
        if (v != null && !(v instanceof String))
            throw new RuntimeException("Field '" + field + "' is not a java.lang.String");
        return (String) v;
    }

    public String getString(String field) {
        return g(field);
    }

    /** getLong(field): null when absent or null. */
    public Long e(String field) {
        Object v = d(field);
        if (v == null) return null;
        if (!(v instanceof Number)) throw new RuntimeException("Field '" + field + "' is not a java.lang.Number");
        return ((Number) v).longValue();
    }

    public Long getLong(String field) {
        return e(field);
    }

    /** get(field). */
    public Object d(String field) {
        return value(FieldPath.fromDotted(field));
    }

    /** get(fieldPath). */
    public Object c(FieldPath path) {
        if (path == null) throw new NullPointerException("Provided field path must not be null.");
        return value(path);
    }

    /** exists(). */
    public boolean b() {
        return data != null;
    }

    /** getReference(). */
    public DocumentReference f() {
        return reference;
    }

    /** Same document, same fields. */
    boolean sameAs(DocumentSnapshot other) {
        return reference.a.equals(other.reference.a)
                && (data == null ? other.data == null : data.equals(other.data));
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{" + reference.a + ", " + data + "}";
    }
}
