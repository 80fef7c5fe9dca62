/*
 * Checks the ongoing notification across AppActivity's lifecycle. None shows while the activity is
 * in front; pausing posts one and resuming removes it. Its tap intent, and the activity started by
 * its cancel button, both leave no notification behind.
 */
package prirorex.oded.us;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.welrifen.search.SearchScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import phone.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void leavingTheAppShowsTheNotificationWhichOpensItAndItsCancelControlRemovesIt() {
        Application app = SearchScreen.phone();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<AppActivity> front = Robolectric.buildActivity(AppActivity.class, Device.launcherIntent(app, false)).setup();
        SearchScreen.settle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        front.pause();
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // FLAG_ONGOING_EVENT is a bit in flags, so it is tested by mask rather than by equality.
        assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        front.resume();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        front.pause();
        // The notification from the first pause still holds the PendingIntent; opening its saved
        // Intent must bring up AppActivity and leave none posted.
        Intent tapped = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertTrue(SearchScreen.open(tapped) instanceof AppActivity);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Resume then pause posts a fresh notification to take the cancel control from; clearing
        // the queue makes the cancel click's activity the next one read.
        front.resume().pause();
        shadowOf(app).clearNextStartedActivities();
        // The RemoteViews is inflated into a throwaway FrameLayout so its button can be found and
        // clicked.
        View content = shadowOf(manager).getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
        content.findViewById(R.id.cancel_notification).performClick();
        Intent cancel = shadowOf(app).getNextStartedActivity();
        SearchScreen.open(cancel);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
