/* Stand-in for Firestore's Source: where a read is served from (all the same in memory). */
package com.google.firebase.firestore;

public enum Source { DEFAULT, SERVER, CACHE }
