/*
 * catchError receives exceptions from other code, and checkConnectionException turns a non-200
 * HTTP response into such an exception. showNotification posts a notification whose tap sends its
 * title and text as plain text.
 */
package com.welrifen.search;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.welrifen.search.authentication.AccessTokenTask;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ExceptionCatcher {
    private final static boolean debugMode = false;

    public static void catchError(Exception error) {
    }

    static void showNotification(String title, String text) {

        NotificationCompat.Builder mBuilder =
                new android.support.v7.app.NotificationCompat.Builder(IndexingService.context())
                        .setSmallIcon(R.drawable.wheredat_logo)
                        .setContentTitle(title).setContentText(text)
                        .setAutoCancel(true);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n\n" + text);

        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The title's hash is both the request code and the notification id, so a second
        // notification with the same title replaces the first and FLAG_UPDATE_CURRENT refreshes
        // its text.
        PendingIntent pi = PendingIntent.getActivity (IndexingService.context(), title.hashCode(),
                sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        NotificationManager mNotificationManager =
                (NotificationManager) IndexingService.context().getSystemService(Context.NOTIFICATION_SERVICE);


        mNotificationManager.notify(title.hashCode(), mBuilder.build());
    }

    public static void checkConnectionException(HttpURLConnection con) throws IOException {
        // getResponseCode can throw IOException, which propagates to the caller.
        int statusCode = con.getResponseCode();
        if (statusCode != HttpURLConnection.HTTP_OK) {
            catchError(new Exception("Bad authentication status: " + statusCode + " : " +
                    con.getResponseMessage() + " : " + AccessTokenTask.streamToBuilder(con.getErrorStream())));
        }
    }
}
