/* Plain stand-in for the Firebase Cloud Messaging RemoteMessage: only the data payload. */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The data payload. */
    public Map<String, String> getData() {
        return data;
    }
}
