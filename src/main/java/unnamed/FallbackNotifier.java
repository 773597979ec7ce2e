/*
 * Posts a high-importance warning notification carrying the given text. From API 26 on, it posts
 * through a named channel.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Tells the user, in a notification, to press the button by hand. */
public final class FallbackNotifier {

    /**
     * One shared instance that holds no state.
     */
    public static final FallbackNotifier INSTANCE = new FallbackNotifier();
    private static final String CHANNEL = "fallback";

    public void show(Context context, String message) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so doing it on
            // every show keeps a single channel.
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "수동 안내", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The fixed id 1 means each new message replaces the previous notification rather than
        // stacking beside it.
        manager.notify(1, builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentText(message).build());
    }
}
