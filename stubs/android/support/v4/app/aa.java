// Stand-in for the support library's notification builder, under the short names that
// AlarmReceiver calls; each call hands on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class aa {
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        public d a(PendingIntent contentIntent) { builder.setContentIntent(contentIntent); return this; }

        public d a(int smallIcon) { builder.setSmallIcon(smallIcon); return this; }

        public d c(CharSequence tickerText) { builder.setTicker(tickerText); return this; }

        public d a(long when) { builder.setWhen(when); return this; }

        public d a(Bitmap largeIcon) { builder.setLargeIcon(largeIcon); return this; }

        public d a(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public d a(CharSequence title) { builder.setContentTitle(title); return this; }

        public d b(CharSequence text) { builder.setContentText(text); return this; }

        public d b(int priority) { builder.setPriority(priority); return this; }

        public Notification a() { return builder.build(); }
    }
}
