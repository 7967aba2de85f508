/* Plain stand-in for AndroidX NotificationManagerCompat: posts through the system NotificationManager. */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager nm;

    private NotificationManagerCompat(Context context) {
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Unlike the real class, there is no untagged notify(id, notification) and no cancel.
     */
    public void notify(String tag, int id, Notification n) {
        nm.notify(tag, id, n);
    }
}
