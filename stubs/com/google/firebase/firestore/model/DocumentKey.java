/* Stand-in for Firestore's model.DocumentKey: names a document by collection and id. */
package com.google.firebase.firestore.model;

/**
 * Keys hold only one collection and an id, unlike Firestore, whose keys hold full paths through
 * nested subcollections.
 */
public final class DocumentKey {

    public final String collection;
    public final String id;

    public DocumentKey(String collection, String id) {
        if (collection == null || id == null) throw new NullPointerException("Document path must not be null.");
        this.collection = collection;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentKey)) return false;
        DocumentKey k = (DocumentKey) o;
        return collection.equals(k.collection) && id.equals(k.id);
    }

    @Override
    public int hashCode() {
        return collection.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return collection + "/" + id;
    }
}
