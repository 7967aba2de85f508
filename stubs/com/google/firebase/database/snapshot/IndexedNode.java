/* Stand-in for the Firebase Realtime Database's IndexedNode, in memory: holds a snapshot's Node. */
package com.google.firebase.database.snapshot;

public final class IndexedNode {

    public final Node a;

    public IndexedNode(Node a) {
        this.a = a;
    }
}
