// Stand-in for androidx.core's NotificationCompat: the Builder's calls, as the app makes them, hand on to
// Android's own Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        /** Ongoing. */
        public Builder z(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Category. */
        public Builder g(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Content title. */
        public Builder n(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public Builder m(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Small icon. */
        public Builder G(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Content intent (opened on a tap). */
        public Builder l(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Priority. */
        public Builder B(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Ticker. */
        public Builder K(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Build. */
        public Notification c() {
            return builder.build();
        }
    }
}
