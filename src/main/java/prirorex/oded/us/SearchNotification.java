/*
 * Posts and removes one ongoing notification with a custom layout. Tapping its body opens
 * AppActivity, and its cancel view opens NotificationPreferenceActivity, which calls hide. show
 * and hide share one id, so repeated show calls replace the notification instead of stacking
 * copies.
 */
package prirorex.oded.us;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class SearchNotification {
    /**
     * The same id in notify and cancel lets hide remove whatever show posted and lets a later show
     * update it in place.
     */
    private static final int NOTIFICATION_ID = 333;

    public static void show(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.search_notification);

        Intent cancelNotificationIntent = new Intent(context, NotificationPreferenceActivity.class);
        // Both PendingIntents use request code 0, but their target components differ, so they stay
        // distinct. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        PendingIntent cancelNotificationPendingIntent = PendingIntent.getActivity(context, 0,
                cancelNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.cancel_notification, cancelNotificationPendingIntent);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.logo_no_text);
        notificationBuilder.setContent(remoteViews);

        Intent searchIntent = new Intent(context, AppActivity.class);
        notificationBuilder.setContentIntent(getPendingIntent(context, searchIntent));
        // An ongoing notification can't be swiped away, so it goes only through the cancel view or
        // AppActivity resuming.
        notificationBuilder.setOngoing(true);

        notificationManager(context).notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void hide(Context context) {
        notificationManager(context).cancel(NOTIFICATION_ID);
    }

    static PendingIntent getPendingIntent(Context context, Intent intent) {
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
