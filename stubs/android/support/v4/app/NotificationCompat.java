// Stand-in for the support library's NotificationCompat (no registry serves that library).
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * Needs API 26; the library's builder also runs below.
 */
public class NotificationCompat {
    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
