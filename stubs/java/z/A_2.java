/*
 * Stand-in for AndroidX core's NotificationCompat.Builder, built on android.app.Notification.Builder:
 * e title, f text, g content intent, k priority, x category, G.icon small icon; c(flag, on) sets a
 * notification flag; a() builds.
 */
package z;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class A_2 {
    private final Context context;
    private final String channelId;
    private int flags;
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int k;
    public String x;
    public final Notification G = new Notification();

    public A_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Limits a text to 5120 characters, as notifications keep no more. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void c(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification notification = new Notification.Builder(context, channelId)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setSmallIcon(G.icon)
                .setPriority(k)
                .setCategory(x)
                .build();
        notification.flags |= flags;
        return notification;
    }
}
