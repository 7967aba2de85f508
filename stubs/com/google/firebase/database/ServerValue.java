/*
 * Stand-in for the Firebase Realtime Database's ServerValue: TIMESTAMP is the server-timestamp
 * placeholder, which a write replaces with the database clock's millis.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
