/*
 * Plain stand-in for AndroidX's NotificationCompat.Builder as used by FirebaseFixStats: fields
 * e (title), f (text) and s (whose icon the caller sets); a() builds the notification.
 */
package f0;

import android.app.Notification;
import android.content.Context;

public class p_2 {
    private final Context context;
    private final String channelId;
    private boolean ongoing;

    public CharSequence e;
    public CharSequence f;
    @SuppressWarnings("deprecation")
    public final Notification s = new Notification();

    public p_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Returns the text, cut to 5120 characters. */
    public static CharSequence b(CharSequence cs) {
        if (cs != null && cs.length() > 5120) return cs.subSequence(0, 5120);
        return cs;
    }

    /** Sets the ongoing flag. */
    public void c(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public Notification a() {
        return new Notification.Builder(context, channelId)
                .setContentTitle(e)
                .setContentText(f)
                .setOngoing(ongoing)
                .setSmallIcon(s.icon)
                .build();
    }
}
